package com.example.data

import android.content.Context
import android.util.Log
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Buku pengukuran: sumber tunggal status setiap laporan gardu.
 *
 * Semua transisi lewat sini (menunggu, percobaan, tersinkron, ditolak, batal, rekonsiliasi
 * dengan antrean). Isinya disimpan sebagai file JSON kecil di penyimpanan internal app
 * (`riwayat_kirim.json`).
 *
 * Bila file tak terbaca lagi, berkasnya dikarantina dan catatan mulai kosong.
 */
object RiwayatKirim {

    /** Satu entri buku pengukuran. */
    data class Entri(
        val garduCode: String,
        val diserahkan: Long,
        val diterima: Long = 0L,
        val tiket: String = "",
        val lewatAntrean: Boolean = true,
        val pembebananPct: Double? = null,
        val mutu: String? = null,
        val kolomKosong: List<String> = emptyList(),
        val kunci: String = "",
        val opId: String = "",
        val diukur: String = "",
        val status: StatusSinkron = StatusSinkron.TERSINKRON,
        val percobaan: Int = 0,
        val terakhirCoba: Long = 0L,
        val alasan: String = "",
        val diperbarui: Long = 0L,
    )

    private const val FILE_NAME = "riwayat_kirim.json"
    const val MAKS_SELESAI = 200

    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val adapter: JsonAdapter<List<Entri>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Entri::class.java)
    )

    private var file: File? = null
    /** Terurut terbaru dulu. */
    private val entri = mutableListOf<Entri>()

    /** Naik tiap ada perubahan pada buku. */
    val versi = MutableStateFlow(0)

    /** Jumlah entri yang masih menunggu. */
    val jumlahMenunggu = MutableStateFlow(0)

    /** Pasang referensi dan muat file; hanya sekali. */
    fun init(context: Context) {
        // Only the first call loads the file; later calls, even with another Context, change
        // nothing.
        if (file != null) return
        siapkan(context.filesDir)
    }

    /**
     * Clears and reloads on every call, replacing any entries already in memory.
     */
    internal fun siapkan(direktori: File) {
        val berkas = File(direktori, FILE_NAME)
        file = berkas
        synchronized(entri) {
            entri.clear()
            entri.addAll(baca(berkas))
            berubah()
        }
    }

    // ---- baca ----

    /** Salinan seluruh daftar, terbaru dulu. */
    fun semua(): List<Entri> = synchronized(entri) { entri.toList() }

    fun cari(kunci: String): Entri? = synchronized(entri) {
        // A blank key never matches, even when stored entries also have a blank key.
        entri.firstOrNull { it.kunci == kunci && kunci.isNotBlank() }
    }

    // ---- catat ----

    /** Laporan masuk antrean: menunggu dikirim. */
    fun catatMenunggu(kunci: String, opId: String, garduCode: String, diukur: String, diserahkan: Long) {
        ubah(kunci) { lama ->
            val dasar = lama ?: Entri(garduCode = garduCode, diserahkan = diserahkan, kunci = kunci)
            dasar.copy(
                opId = opId,
                status = StatusSinkron.MENUNGGU,
                // Ukuran kosong tidak menimpa yang sudah tercatat.
                diukur = diukur.ifBlank { lama?.diukur ?: "" },
                lewatAntrean = true,
            )
        }
    }

    /** Catat satu percobaan kirim beserta alasannya; hanya untuk entri yang sudah ada. */
    fun catatPercobaan(kunci: String, alasan: String) {
        // The lambda only runs when an entry exists, so the !! cannot fail; an unknown key is
        // ignored.
        ubah(kunci, bolehBaru = false) { lama ->
            lama!!.copy(percobaan = lama.percobaan + 1, terakhirCoba = System.currentTimeMillis(), alasan = alasan)
        }
    }

    /** Server menerima laporan: tandai tersinkron. */
    fun tandaiTersinkron(baru: Entri) {
        ubah(baru.kunci) { lama ->
            baru.copy(
                // Waktu serah dari entri lama dipertahankan bila ada.
                diserahkan = lama?.diserahkan ?: baru.diserahkan,
                opId = "",
                // Ukuran kosong diisi dari entri lama.
                diukur = baru.diukur.ifBlank { lama?.diukur ?: "" },
                status = StatusSinkron.TERSINKRON,
                // Pengiriman lewat antrean dihitung sebagai satu percobaan tambahan.
                percobaan = (lama?.percobaan ?: 0) + if (baru.lewatAntrean) 1 else 0,
                terakhirCoba = System.currentTimeMillis(),
                alasan = "",
            )
        }
    }

    /** Server menolak laporan. Alasannya disimpan. */
    fun tandaiDitolak(
        kunci: String,
        garduCode: String,
        diukur: String,
        alasan: String,
        lewatAntrean: Boolean,
    ) {
        ubah(kunci) { lama ->
            val dasar = lama ?: run {
                // Laporan ini belum tercatat: buat entri baru.
                val sekarang = System.currentTimeMillis()
                Entri(
                    garduCode = garduCode,
                    diserahkan = sekarang,
                    kunci = kunci,
                    diukur = diukur,
                    lewatAntrean = lewatAntrean,
                )
            }
            dasar.copy(
                opId = "",
                status = StatusSinkron.DITOLAK,
                terakhirCoba = System.currentTimeMillis(),
                alasan = alasan,
            )
        }
    }

    /** Laporan dibatalkan dari antrean. */
    fun tandaiBatalOp(opId: String, alasan: String) {
        if (opId.isBlank()) return
        // The lookup and the change take the lock separately, so the entry can change in between;
        // ubah then applies to whatever entry has that key at that moment.
        val kunci = synchronized(entri) {
            entri.firstOrNull { it.opId == opId && it.status == StatusSinkron.MENUNGGU }?.kunci
        } ?: return
        // bolehBaru false means a key that has vanished in the meantime is skipped, so the !!
        // inside the lambda always has an entry.
        ubah(kunci, bolehBaru = false) { lama ->
            lama!!.copy(status = StatusSinkron.BATAL, opId = "", alasan = alasan)
        }
    }

    /** Selaraskan buku dengan keadaan antrean [antrean]. */
    fun rekonsiliasi(antrean: List<DiAntrean>) {
        synchronized(entri) {
            val kunciAntrean = antrean.map { it.kunci }.toHashSet()
            var berubahAda = false
            for (dalam in antrean) {
                val indeks = entri.indexOfFirst { it.kunci == dalam.kunci }
                if (indeks < 0) {
                    // Ada di antrean tetapi belum tercatat di buku: catat sebagai menunggu.
                    entri.add(
                        0,
                        Entri(
                            garduCode = dalam.garduCode,
                            diserahkan = dalam.diserahkan,
                            kunci = dalam.kunci,
                            opId = dalam.opId,
                            diukur = dalam.diukur,
                            status = StatusSinkron.MENUNGGU,
                            percobaan = dalam.percobaan,
                            terakhirCoba = dalam.terakhirCoba,
                            alasan = dalam.alasan,
                            diperbarui = System.currentTimeMillis(),
                        )
                    )
                    berubahAda = true
                    continue
                }
                val milik = entri[indeks]
                // Only a waiting entry takes the queue's opId; finished entries keep their status
                // even if their key is back in the queue.
                if (milik.status != StatusSinkron.MENUNGGU || milik.opId == dalam.opId) continue
                entri[indeks] = milik.copy(opId = dalam.opId)
                berubahAda = true
            }
            // Entri menunggu yang tak lagi ada di antrean dianggap batal.
            for (i in entri.indices) {
                val milik = entri[i]
                if (milik.status == StatusSinkron.MENUNGGU && milik.kunci !in kunciAntrean) {
                    entri[i] = milik.copy(
                        opId = "",
                        status = StatusSinkron.BATAL,
                        alasan = "Tidak ditemukan lagi di antrean ponsel \u2014 periksa di EMS dengan tiket/jam ukurnya.",
                        diperbarui = System.currentTimeMillis(),
                    )
                    berubahAda = true
                }
            }
            // Nothing is written or signalled when the book already matches the queue, so calling
            // this often costs no disk writes.
            if (berubahAda) {
                pangkas()
                simpan()
                berubah()
            }
        }
    }

    // ---- internal ----

    /**
     * Terapkan [perubahan] atas entri [kunci]: pindahkan ke atas, pangkas buku, simpan,
     * dan bunyikan perubahannya. [bolehBaru] false = abaikan bila entri belum ada.
     */
    private fun ubah(
        kunci: String,
        bolehBaru: Boolean = true,
        perubahan: (Entri?) -> Entri,
    ) {
        synchronized(entri) {
            // A blank key never matches an existing entry, so with bolehBaru true each blank-key
            // change adds a new entry instead of overwriting one.
            val indeks = if (kunci.isNotBlank()) entri.indexOfFirst { it.kunci == kunci } else -1
            if (indeks < 0 && !bolehBaru) return
            val milik = if (indeks >= 0) entri[indeks] else null
            // The timestamp is set here for every change, so the lambdas passed in need not set
            // diperbarui themselves.
            val baru = perubahan(milik).copy(diperbarui = System.currentTimeMillis())
            // Remove then insert at index 0 keeps the list ordered by last change, which pangkas
            // relies on to keep the newest finished entries.
            if (indeks >= 0) entri.removeAt(indeks)
            entri.add(0, baru)
            pangkas()
            simpan()
            berubah()
        }
    }

    /** Simpan paling banyak [MAKS_SELESAI] entri yang tidak lagi menunggu. */
    private fun pangkas() {
        var selesai = 0
        // The counter only advances on non-waiting entries, and the list is newest first, so the
        // first 200 finished entries stay and every older finished one is dropped. Waiting entries
        // are never removed, whatever their count.
        entri.removeAll { it.status != StatusSinkron.MENUNGGU && ++selesai > MAKS_SELESAI }
    }

    private fun berubah() {
        // Called under the entri lock everywhere, so both flows reflect one consistent list.
        jumlahMenunggu.value = entri.count { it.status == StatusSinkron.MENUNGGU }
        // versi rises even when jumlahMenunggu stays the same, so observers of versi see every
        // change.
        versi.value += 1
    }

    // Tulis lewat [BerkasAman]; kegagalan hanya dicatat di log.
    private fun simpan() {
        // Before init no file is set, so changes stay in memory only.
        val f = file ?: return
        val ditulis = BerkasAman.tulis(f, adapter.toJson(entri))
        if (!ditulis) {
            runCatching { Log.w("RiwayatKirim", "Buku pengukuran gagal disimpan") }
        }
    }

    private fun baca(f: File): List<Entri> {
        // A missing or unreadable file gives an empty book without quarantine.
        val teks = BerkasAman.baca(f) ?: return emptyList()
        return try {
            // A JSON null yields an empty list, not an error.
            adapter.fromJson(teks) ?: emptyList()
        } catch (e: Exception) {
            // Berkas tak terbaca: karantina lalu mulai dengan daftar kosong.
            BerkasAman.karantina(
                f,
                "Catatan status pengukuran di ponsel tidak terbaca. Laporan yang sudah sampai di " +
                    "EMS tetap aman di sana, dan yang masih mengantre tetap akan dikirim.",
            )
            emptyList()
        }
    }

    /** Satu laporan yang masih ada di antrean kirim. */
    data class DiAntrean(
        val kunci: String,
        val opId: String,
        val garduCode: String,
        val diukur: String,
        val diserahkan: Long,
        val percobaan: Int,
        val terakhirCoba: Long,
        val alasan: String,
    )
}
