package com.example.data

import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Baca-tulis berkas kecil (JSON) secara aman.
 *
 * Tulis selalu lewat berkas sementara lalu diganti nama, sehingga berkas lama tetap utuh bila
 * penulisan terputus. Berkas yang tak terbaca tidak dibuang: [karantina] memindahkannya ke samping
 * dan mencatat pesannya di [rusak] untuk ditampilkan ke petugas.
 */
object BerkasAman {
    private val _rusak = MutableStateFlow<List<String>>(emptyList())
    val rusak: StateFlow<List<String>> = _rusak.asStateFlow()

    /** Isi berkas; null bila berkas tidak ada atau gagal dibaca. */
    fun baca(file: File): String? = try {
        if (file.isFile) file.readText() else null
    } catch (e: Exception) {
        Log.w("BerkasAman", "Gagal membaca ${file.name}: ${e.message}")
        null
    }

    /** Tulis atomik: berkas sementara lalu rename. False bila gagal. */
    @Synchronized
    fun tulis(file: File, text: String): Boolean {
        val sementara = File(file.parentFile, "${file.name}.tmp")
        return try {
            file.parentFile?.mkdirs()
            sementara.writeText(text)
            if (!sementara.renameTo(file)) {
                // Sebagian sistem berkas menolak rename ke nama yang sudah ada.
                file.delete()
                if (!sementara.renameTo(file)) error("rename gagal")
            }
            true
        } catch (e: Exception) {
            Log.w("BerkasAman", "Gagal menulis ${file.name}: ${e.message}")
            sementara.delete()
            false
        }
    }

    /** Pindahkan berkas yang tak terbaca ke samping (tidak dihapus) dan catat [pesan]. */
    @Synchronized
    fun karantina(file: File, pesan: String) {
        val tujuan = File(file.parentFile, "${file.name}.rusak-${System.currentTimeMillis()}")
        if (file.exists() && !file.renameTo(tujuan)) Log.w("BerkasAman", "Gagal mengkarantina ${file.name}")
        _rusak.value = _rusak.value + pesan
    }
}
