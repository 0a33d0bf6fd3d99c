package com.example.data

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Penjaga ruang simpan bukti foto.
 *
 * Foto bukti disimpan di ruang simpan-pribadi ponsel sebelum terkirim ke
 * server. Aturan ambang:
 *
 *  - Di BAWAH [SISA_MIN_BYTE] ruang bebas → foto BARU DITOLAK (pesan jelas).
 *  - Di ATAS [PERINGATAN_BYTE] total foto antre → peringatan: kirim saat ada
 *    sinyal.
 *  - Di ATAS [PERINGATAN_KERAS_BYTE] → pesan mendesak: segera cari sinyal.
 *  - [UMUR_YATIM_MS]: file bukti lebih tua dari ini yang namanya tidak
 *    disebut di berkas `.json` mana pun dianggap yatim dan dibersihkan.
 */
object KuotaFoto {
    private const val MB = 1024L * 1024L

    /** Ruang bebas minimal agar foto baru BOLEH rekam. */
    const val SISA_MIN_BYTE = 200L * MB
    /** Total foto antre di atas ini → sarankan kirim saat ada sinyal. */
    const val PERINGATAN_BYTE = 500L * MB
    /** Total foto antre di atas ini → sarankan mendesak: cari sinyal. */
    const val PERINGATAN_KERAS_BYTE = 1024L * MB
    /** Umur minimal file bukti sebelum dianggap yatim. */
    const val UMUR_YATIM_MS = 7L * 24 * 3_600_000L

    /** Satu kali bersihkan per proses (hindari scan berulang). */
    @Volatile
    private var yatimSudahDibersihkan = false

    sealed class Keputusan {
        /** Foto baru boleh direkam normal. */
        object Boleh : Keputusan()

        /** Boleh, tapi pesan peringatan ditampilkan. */
        data class Peringatan(val pesan: String) : Keputusan()

        /** Tidak boleh ada foto BARU. */
        data class Tolak(val pesan: String) : Keputusan()
    }

    /** Periksa keadaan ruang sekarang. */
    fun periksa(context: Context): Keputusan {
        val ukuranPakai = ukuran(PhotoStore.dir(context))
        val bebas = context.filesDir.usableSpace
        return nilai(ukuranPakai, bebas)
    }

    /** Penilaian murni atas ukuran foto terpakai dan ruang bebas. */
    internal fun nilai(ukuranPakai: Long, bebasBytes: Long): Keputusan {
        // Integer division truncates, so 524,287,999 bytes is shown as 499 MB.
        val mbPakai = ukuranPakai / MB
        // Refusal is checked before the size warnings, so low free space always wins. A negative
        // free-space value falls outside the range and is not refused. Example: 150 MB free gives
        // Tolak with "tinggal 150 MB".
        if (bebasBytes in 0 until SISA_MIN_BYTE) {
            val mbBebas = bebasBytes / MB
            return Keputusan.Tolak(
                "Penyimpanan ponsel tinggal $mbBebas MB. Foto baru bisa membuat " +
                    "kiriman yang belum terkirim tidak tersimpan. Cari sinyal supaya " +
                    "antrean terkirim (fotonya terhapus sendiri sesudahnya), atau " +
                    "kosongkan ruang di ponsel.",
            )
        }
        return when {
            // The hard threshold must be tested first. Otherwise 1,200 MB would only match the
            // softer ≥500 MB branch. Both bounds are inclusive.
            ukuranPakai >= PERINGATAN_KERAS_BYTE -> Keputusan.Peringatan(
                "Foto yang belum terkirim sudah $mbPakai MB. Segera cari sinyal " +
                    "— ruang ponsel bisa habis di tengah rute.",
            )
            ukuranPakai >= PERINGATAN_BYTE -> Keputusan.Peringatan(
                "Foto yang belum terkirim $mbPakai MB. Kirim saat ada sinyal.",
            )
            else -> Keputusan.Boleh
        }
    }

    /** Total ukuran file bukti di [dir] (non-rekursif — struktur datar). */
    fun ukuran(dir: File): Long =
        dir.listFiles()
            ?.filter { it.isFile }
            ?.sumOf { it.length() }
            ?: 0L

    /**
     * Bersihkan file bukti yatim di `filesDir/bukti/` (sekali per proses).
     *
     * File dibuang HANYA bila umurnya melewati [UMUR_YATIM_MS] DAN namanya
     * tidak muncul di berkas `.json` di bawah [filesDir] (sampai kedalaman 2).
     * File yang lebih muda dari umur batas dibiarkan.
     */
    fun bersihkanYatim(filesDir: File, sekarang: Long = System.currentTimeMillis()): Int {
        // The flag is set before the cleanup runs, so a failing or partial run is not retried in
        // this process. The check and the set are two separate steps, not one atomic step.
        if (yatimSudahDibersihkan) return 0
        yatimSudahDibersihkan = true
        return bersihkan(filesDir, sekarang)
    }

    /** Inti pembersihan — terpisah dari flag agar bisa dipanggil berulang-kali. */
    internal fun bersihkan(filesDir: File, sekarang: Long): Int {
        val dirBukti = File(filesDir, "bukti")
        // A missing or unreadable `bukti` directory gives null here, which yields 0.
        val kandidat = dirBukti.listFiles()
            ?.filter { it.isFile && sekarang - it.lastModified() > UMUR_YATIM_MS }
            ?: return 0
        // When no file is old enough, the scan of every `.json` file is skipped.
        if (kandidat.isEmpty()) return 0
        // Kumpulkan isi semua berkas *.json di bawah filesDir; file bukti yang
        // namanya muncul di sana masih dirujuk. Cukup substring-match kasar.
        val referensi = filesDir.walkTopDown()
            .maxDepth(2)
            .filter { it.isFile && it.name.contains(".json") }
            .joinToString("\n") { berkas ->
                runCatching { berkas.readText() }.getOrDefault("")
            }
        var hapus = 0
        kandidat.forEach { berkas ->
            if (!referensi.contains(berkas.name) && runCatching { berkas.delete() }.getOrDefault(false)) {
                hapus++
            }
        }
        if (hapus > 0) {
            // A failure while logging does not change the returned count.
            runCatching { Log.i("KuotaFoto", "$hapus foto yatim dibuang") }
        }
        return hapus
    }
}
