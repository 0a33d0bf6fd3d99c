package com.example.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

/**
 * Memantau keadaan jaringan dan melaporkannya ke [StatusEms].
 *
 * Yang digolongkan "daring" adalah ketika jalur jaringan **bisa menjangkau
 * internet** (`NET_CAPABILITY_INTERNET`) — bukan sekadar terhubung.
 */
object PemantauJaringan {
    private var terdaftar = false

    @Synchronized
    fun pantau(context: Context, onTersedia: () -> Unit) {
        // The flag becomes true only after registration succeeds, so a failed attempt can be
        // retried by a later call.
        if (terdaftar) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm == null) {
            Log.w("PemantauJaringan", "ConnectivityManager tidak tersedia")
            return
        }
        // Nilai awal.
        StatusEms.jaringan(adaJalanKeluar(cm))
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                StatusEms.jaringan(true)
                // onTersedia runs on every onAvailable, which can happen more than once per
                // session.
                onTersedia()
            }

            override fun onLost(network: Network) {
                // Jangan langsung menyatakan putus: bisa saja ada jaringan lain
                // (mis. transisi antar-menara). Periksa ulang keadaan jalur bawaan.
                StatusEms.jaringan(adaJalanKeluar(cm))
            }

            override fun onUnavailable() {
                StatusEms.jaringan(false)
            }
        }
        val hasil = runCatching { cm.registerDefaultNetworkCallback(cb) }
        if (hasil.isSuccess) {
            terdaftar = true
        } else {
            Log.w("PemantauJaringan", "Gagal memantau jaringan: ${hasil.exceptionOrNull()?.message}")
        }
    }

    /**
     * Apakah jalur bawaan ada DAN bisa menjangkau internet.
     *
     * Bila keadaan jaringan tak terbaca (exception), dianggap daring.
     */
    internal fun adaJalanKeluar(cm: ConnectivityManager): Boolean =
        try {
            val cap = cm.activeNetwork?.let(cm::getNetworkCapabilities)
            cap?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } catch (e: Exception) {
            Log.w("PemantauJaringan", "Keadaan jaringan tidak terbaca: ${e.message}")
            // An unreadable state counts as online, so a read error never blocks sending.
            true
        }
}
