package com.example.ocr

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.data.StatusEms
import com.example.data.api.EmsClient
import com.example.data.api.EmsKemampuanBaca
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Penyimpan kemampuan baca dari server.
 *
 * Menyimpan satu respons [EmsKemampuanBaca]:
 *  - diambil dari server lewat [segarkan];
 *  - di-cache supaya tetap tersedia luring ([_kini] + SharedPreferences);
 *  - bila belum pernah ada, [kini] bernilai null dan nilai bawaan berlaku.
 */
object KemampuanBaca {
    /**
     * Prefs cache — file tersendiri.
     */
    private const val PREFS = "ems_baca_angka"
    private const val K_KEMAMPUAN = "kemampuan"
    private const val TAG = "KemampuanBaca"

    private var prefs: SharedPreferences? = null
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val adapter = moshi.adapter(EmsKemampuanBaca::class.java)

    private val _kini = MutableStateFlow<EmsKemampuanBaca?>(null)

    /**
     * Kemampuan baca server terakhir yang dikenal; null bila belum pernah.
     */
    val kini: StateFlow<EmsKemampuanBaca?> = _kini.asStateFlow()

    /**
     * Menyiapkan cache dan memuat hasil simpanan terakhir bila belum ada
     * kemampuan yang dikenal.
     */
    fun init(context: Context) {
        // Safe to call repeatedly; the first context wins. Before init, prefs is null and
        // simpan/lupakan only touch the in-memory state.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
        // Keeps a value already set by simpan when init runs later, so an older cache never
        // overwrites a newer server answer.
        if (_kini.value == null) {
            _kini.value = bacaCache()
        }
    }

    private fun bacaCache(): EmsKemampuanBaca? =
        try {
            // A corrupt or mismatched cached JSON is treated as no capability instead of crashing
            // startup.
            prefs?.getString(K_KEMAMPUAN, null)?.let(adapter::fromJson)
        } catch (e: Exception) {
            Log.i(TAG, "Cache kemampuan tidak terbaca: ${e.message}")
            null
        }

    /**
     * Ambil kemampuan baca terbaru dari server. Gagal cukup dicatat: cache
     * lama tetap dipakai. Gagal jaringan juga menandai server tak terjangkau.
     */
    suspend fun segarkan() =
        withContext(Dispatchers.IO) {
            try {
                val k = EmsClient.api.readNumberCapability()
                // Saved before marking the server as answering, so observers of the status already
                // see the fresh capability.
                simpan(k)
                StatusEms.menjawab()
            } catch (e: CancellationException) {
                // Rethrown before the broader handlers so coroutine cancellation is never logged
                // and swallowed as an ordinary refresh failure.
                throw e
            } catch (e: IOException) {
                // Only I/O failures mark the server unreachable; a parse or server-side error
                // leaves that status unchanged and is just logged.
                StatusEms.takTerjangkau()
                Log.i(TAG, "Kemampuan baca tidak dapat disegarkan: ${e.message}")
            } catch (e: Exception) {
                Log.i(TAG, "Kemampuan baca tidak dapat disegarkan: ${e.message}")
            }
        }

    /**
     * Simpan kemampuan baca ke state dan cache.
     */
    internal fun simpan(k: EmsKemampuanBaca) {
        // State is updated first, so a failed disk write still leaves the current session using
        // the new capability.
        _kini.value = k
        try {
            prefs?.edit()?.putString(K_KEMAMPUAN, adapter.toJson(k))?.apply()
        } catch (e: Exception) {
            Log.i(TAG, "Kemampuan baca gagal disimpan: ${e.message}")
        }
    }

    /**
     * Buang data kemampuan baca dari state dan cache.
     */
    fun lupakan() {
        _kini.value = null
        prefs?.edit()?.remove(K_KEMAMPUAN)?.apply()
    }

    /** True bila server mengaktifkan modul baca. */
    val aktif: Boolean get() = _kini.value?.aktif == true

    /** Catatan penjelas dari server. */
    val keterangan: String? get() = _kini.value?.keterangan

    /**
     * Apakah input manual diizinkan saat ini. Null (belum pernah) → izinkan.
     * Bila mode isi "foto", ketik hanya boleh saat luring dan bila
     * `luring_boleh_ketik` diizinkan server.
     */
    fun bolehKetik(luring: Boolean): Boolean {
        val k = _kini.value ?: return true
        // Example: mode "foto" with luring=true and luring_boleh_ketik=true allows typing; the
        // same online returns false. Any other mode always allows it.
        return k.mode_isi != "foto" || (luring && k.luring_boleh_ketik)
    }

    /** Mode isi dari server; "manual" bila belum pernah. */
    val modeIsi: String get() = _kini.value?.mode_isi ?: "manual"

    /** Mode input harmonik server. Mati bila belum pernah. */
    val harmonicInput: String get() = _kini.value?.harmonic_input ?: "mati"

    /**
     * Fitur kunci-lokasi (geofence) aktif? False bila belum pernah.
     */
    val geofenceAktif: Boolean get() = _kini.value?.geofence_aktif == true

    /**
     * Toleransi jarak titik kunci-lokasi, meter. Nilai tidak positif/absen → 10.
     */
    val geofenceMeter: Double
        get() = _kini.value?.geofence_meter?.takeIf { it > 0.0 } ?: 10.0

    /**
     * Rentang target untuk [kunci]. Null/null bila kemampuan belum pernah
     * ditarik, kunci tidak ada, atau entrinya kurang dari dua nilai.
     */
    fun rentang(kunci: String): Pair<Double?, Double?> {
        // Only the first two values are used as min and max; extra entries are ignored and the
        // order is not checked.
        val entri = _kini.value?.rentang?.get(kunci) ?: return null to null
        if (entri.size < 2) return null to null
        return entri[0] to entri[1]
    }

    /** Bentuk [PenafsirAngka.TargetBaca] untuk kunci ini, sekalian rentangnya. */
    fun target(
        kunci: String,
        label: String,
        satuan: String? = null,
    ): PenafsirAngka.TargetBaca {
        // A missing key gives a target with no bounds rather than failing.
        val (min, max) = rentang(kunci)
        return PenafsirAngka.TargetBaca(
            label,
            satuan,
            min,
            max,
            kunci,
        )
    }
}
