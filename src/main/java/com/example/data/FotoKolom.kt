package com.example.data

import android.content.Context
import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Indeks foto **kolom hasil bacaan** per gardu, disimpan sebagai JSON di `filesDir`
 * (satu berkas per gardu).
 */
object FotoKolom {

    /**
     * Satu slot foto kolom.
     * - [slot] : kunci slot.
     * - [path] : berkas foto.
     * - [fieldKey]/[takenAt] : konteks tampilan (berlabel & waktu).
     */
    data class Entri(
        val slot: String,
        val path: String,
        val fieldKey: String,
        val takenAt: String,
        val lat: Double? = null,
        val lng: Double? = null,
        val savedAt: Long = System.currentTimeMillis(),
    )

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val adapter = moshi.adapter<List<Entri>>(
        Types.newParameterizedType(List::class.java, Entri::class.java),
    )

    private const val AWALAN = "foto_kolom_"
    private const val AKHIRAN = ".json"

    private var dir: File? = null

    /** Umur maksimum indeks, dihitung dari entri yang terakhir disimpan. */
    private const val UMUR_MAKS_MS = 30L * 24 * 60 * 60 * 1000 // 30 hari

    fun init(context: Context) = siapkan(context.filesDir)

    /** Bagian `init` yang tidak bergantung pada [Context]: menetapkan folder lalu membuang
     *  indeks yang usang. */
    internal fun siapkan(direktori: File) {
        dir = direktori
        buangYangUsang()
    }

    /** Menghapus indeks yang kosong, serta indeks yang entri terbarunya lebih tua dari
     *  [UMUR_MAKS_MS] beserta berkas fotonya. */
    @Synchronized
    private fun buangYangUsang() {
        // Before init or siapkan sets dir, this and every other operation does nothing.
        val d = dir ?: return
        val sekarang = System.currentTimeMillis()
        d.listFiles { f -> f.name.startsWith(AWALAN) && f.name.endsWith(AKHIRAN) }?.forEach { file ->
            val daftar = bacaMentah(file)
            // An unreadable index also arrives here as empty, but bacaMentah has already moved it
            // aside, so only a truly empty index is deleted.
            if (daftar.isEmpty()) {
                runCatching { file.delete() }
                return@forEach
            }
            val terbaru = daftar.maxOf { it.savedAt }
            // Age is measured from the newest savedAt, so one recent entry keeps the whole gardu's
            // photos; the limit is 2,592,000,000 ms.
            if (sekarang - terbaru > UMUR_MAKS_MS) {
                daftar.forEach { PhotoStore.delete(it.path) }
                runCatching { file.delete() }
            }
        }
    }

    private fun berkasUntuk(garduCode: String): File? {
        val d = dir ?: return null
        // Any other character becomes '_', so "A/B 1" maps to foto_kolom_A_B_1.json, and distinct
        // codes can share one file.
        val aman = garduCode.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }
            .joinToString("").ifBlank { "tanpa_kode" }
        return File(d, "$AWALAN$aman$AKHIRAN")
    }

    /** Foto kolom yang fotonya masih ada; entri yatim disingkirkan senyap. */
    @Synchronized
    fun semua(garduCode: String): List<Entri> {
        val file = berkasUntuk(garduCode) ?: return emptyList()
        if (!file.exists()) return emptyList()
        val mentah = try {
            adapter.fromJson(BerkasAman.baca(file).orEmpty()).orEmpty()
        } catch (e: Exception) {
            // Berkas yang tak terbaca dikarantina, bukan sekadar dianggap kosong.
            BerkasAman.karantina(
                file,
                "Daftar foto kolom gardu $garduCode tidak terbaca; kolom yang diisi dari foto " +
                    "perlu difoto ulang.",
            )
            return emptyList()
        }
        // Entries whose photo file is gone are only left out of the result; the index file is not
        // rewritten, so they stay on disk until the next write.
        return mentah.filter { File(it.path).exists() }
    }

    /** Peta `slot -> Entri` untuk lookup cepat di UI. */
    fun peta(garduCode: String): Map<String, Entri> = semua(garduCode).associateBy { it.slot }

    /** Simpan/timpa foto pada [Entri.slot]. Slot yang sama ditimpa, bukan ditambah; foto lama
     *  slot itu yang path-nya berbeda ikut dihapus. */
    @Synchronized
    fun simpan(garduCode: String, entri: Entri) {
        val file = berkasUntuk(garduCode) ?: return
        val daftar = bacaMentah(file).toMutableList()
        // A replaced entry's photo is deleted only when its path differs; if the new entry reuses
        // that path, deleting it would destroy the new photo.
        daftar.removeAll {
            if (it.slot == entri.slot && it.path != entri.path) {
                PhotoStore.delete(it.path)
            }
            it.slot == entri.slot
        }
        daftar.add(entri)
        tulis(file, daftar)
    }

    /** Menghapus slot beserta berkas fotonya. */
    @Synchronized
    fun hapus(garduCode: String, slot: String) {
        val file = berkasUntuk(garduCode) ?: return
        val daftar = bacaMentah(file).toMutableList()
        daftar.removeAll {
            if (it.slot == slot) PhotoStore.delete(it.path)
            it.slot == slot
        }
        tulis(file, daftar)
    }

    /** Buang file indeks gardu ini. */
    @Synchronized
    fun lepas(garduCode: String) {
        val file = berkasUntuk(garduCode) ?: return
        // Only the index is removed; the photo files it listed are not deleted.
        runCatching { file.delete() }
        versi.value++
    }

    /**
     * An index that exists but can't be read or parsed is quarantined as semua does and yields an
     * empty list, so a later simpan or hapus never overwrites its entries.
     */
    private fun bacaMentah(file: File): List<Entri> =
        if (!file.exists()) emptyList()
        else BerkasAman.baca(file)?.let { try { adapter.fromJson(it) } catch (e: Exception) { null } }
            ?: emptyList<Entri>().also {
                BerkasAman.karantina(
                    file,
                    "Daftar foto kolom gardu ${file.name.removeSurrounding(AWALAN, AKHIRAN)} tidak terbaca; " +
                        "kolom yang diisi dari foto perlu difoto ulang.",
                )
            }

    private fun tulis(file: File, daftar: List<Entri>) {
        // An empty list removes the file rather than writing "[]", so buangYangUsang never meets
        // it later.
        if (daftar.isEmpty()) {
            runCatching { file.delete() }
        } else {
            // Kegagalan tulis hanya dicatat ke log.
            if (!BerkasAman.tulis(file, adapter.toJson(daftar))) {
                Log.e("FotoKolom", "Indeks foto kolom gagal disimpan: ${file.name}")
            }
        }
        // Bumped even when the write failed, so observers reload and see the old contents.
        versi.value++
    }

    /** Penanda versi: naik setiap kali indeks ditulis atau dilepas. */
    val versi = MutableStateFlow(0)
}
