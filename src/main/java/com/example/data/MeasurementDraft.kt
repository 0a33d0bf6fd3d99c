package com.example.data

import android.content.Context
import android.util.Log
import com.example.model.EvidencePhoto
import com.example.model.JurusanReading
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File

/**
 * Draf otomatis lembar pengukuran — disimpan di lokal (filesDir/draft_ukur_<kode dibersihkan>.json),
 * satu berkas per gardu.
 *
 * Dulu satu berkas tunggal `draft_ukur.json` menampung draf satu gardu saja; berkas itu
 * dipindahkan sekali ke berkas milik gardunya saat [siapkan] dipanggil.
 */
object MeasurementDraft {
    private const val AWALAN = "draft_ukur_"
    private const val AKHIRAN = ".json"
    /** Berkas pola lama sebelum per-gardu — dipindahkan satu kali begitu ditemukan. */
    private const val BERKAS_LAMA = "draft_ukur.json"
    /** Draf yang tak pernah selesai dikirim dibuang setelah 30 hari. */
    private const val UMUR_MAKS_MS = 30L * 24 * 60 * 60 * 1000
    /**
     * Stays null until init/siapkan. Until then every operation is a no-op, returns null, or
     * returns an empty list.
     */
    private var dir: File? = null

    /**
     * The reflection factory lets missing JSON fields take the Draft constructor defaults.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val adapter = moshi.adapter(Draft::class.java)

    fun init(context: Context) {
        siapkan(context.filesDir)
    }

    /** Pasang direktori draf, pindahkan berkas pola lama, lalu buang draf usang. */
    internal fun siapkan(direktori: File) {
        dir = direktori
        // Migration runs before aging, so a migrated old draft is also subject to the 30-day
        // limit.
        pindahkanBerkasLama()
        buangYangUsang()
    }

    /**
     * Berkas pola lama disalin ke berkas milik gardu yang menulisnya (kalau berkas tujuan
     * belum ada), lalu berkas lama dihapus.
     */
    private fun pindahkanBerkasLama() {
        val lama = dir?.let { File(it, BERKAS_LAMA) } ?: return
        if (!lama.exists()) return
        runCatching {
            // An unreadable old file, or one without a target, skips the copy but still falls
            // through to the delete below.
            val draf = BerkasAman.baca(lama)?.let { adapter.fromJson(it) } ?: return@runCatching
            val tujuan = berkasUntuk(draf.garduCode) ?: return@runCatching
            // An existing per-gardu draft wins over the old one and is never overwritten.
            if (!tujuan.exists()) {
                BerkasAman.tulis(tujuan, adapter.toJson(draf))
            }
        }
        // Saat semuanya berakhir, berkas lama dibuang — sudah tersalin, atau memang tak terbaca.
        runCatching { lama.delete() }
    }

    /**
     * Berkas draf milik satu gardu. Karakter selain huruf, angka, '-' dan '_' pada kode gardu
     * diganti '_', sehingga nama berkas tak bisa keluar dari direktori draf.
     */
    private fun berkasUntuk(garduCode: String): File? {
        val root = dir ?: return null
        // Different codes can clean to the same name. For example, "A/1" and "A_1" both map to
        // draft_ukur_A_1.json, so a file may hold another gardu's draft.
        val bersih = garduCode.trim().map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("")
        return File(root, "$AWALAN$bersih$AKHIRAN")
    }

    fun load(garduCode: String): Draft? {
        // Draf tanpa isi bermakna dianggap tidak ada.
        val d = bacaMentah(garduCode) ?: return null
        // A draft that has a file but no meaningful content is treated the same as an absent one.
        return if (d.hasContent) d else null
    }

    /** Draf bermakna paling baru, lintas gardu. */
    fun terbaru(): Draft? = semua().firstOrNull()

    /** Semua draf bermakna, terbaru dulu. */
    fun semua(): List<Draft> {
        val root = dir ?: return emptyList()
        // The old file "draft_ukur.json" has no underscore after the prefix, so this filter
        // excludes it.
        return root.listFiles { f -> f.name.startsWith(AWALAN) && f.name.endsWith(AKHIRAN) }
            ?.mapNotNull { runCatching { BerkasAman.baca(it)?.let { s -> adapter.fromJson(s) } }.getOrNull() }
            ?.filter { it.hasContent }
            ?.sortedByDescending { it.savedAt }
            .orEmpty()
    }

    /** Baca draf satu gardu apa adanya, tanpa cek isi; berkas yang tak terbaca dikarantina. */
    private fun bacaMentah(garduCode: String): Draft? {
        val berkas = berkasUntuk(garduCode) ?: return null
        val teks = BerkasAman.baca(berkas) ?: return null
        return try {
            adapter.fromJson(teks)
        } catch (_: Exception) {
            // Quarantine happens only on a parse failure. A file that BerkasAman.baca cannot read
            // just returns null.
            BerkasAman.karantina(
                berkas,
                "Draf pengukuran gardu $garduCode tidak terbaca; isian yang belum dikirim perlu diulang."
            )
            null
        }
    }

    fun save(draft: Draft) {
        // Nothing is written before init, and nothing is logged for that case.
        val berkas = berkasUntuk(draft.garduCode) ?: return
        val json = adapter.toJson(draft)
        if (!BerkasAman.tulis(berkas, json)) {
            Log.w("MeasurementDraft", "Draf gagal disimpan: ${berkas.name}")
        }
    }

    fun clear(garduCode: String) {
        // Failure to delete is ignored, and an absent file is not an error.
        runCatching { berkasUntuk(garduCode)?.delete() }
    }

    /** Membuang draf yang mandek sejak [sekarang] mundur [UMUR_MAKS_MS]. Berkas tanpa isi
     *  terbaca pun ikut dibuang lewat waktu ubahnya sendiri. */
    internal fun buangYangUsang(sekarang: Long = System.currentTimeMillis()) {
        val root = dir ?: return
        root.listFiles { f -> f.name.startsWith(AWALAN) && f.name.endsWith(AKHIRAN) }?.forEach { berkas ->
            val disimpan = runCatching { BerkasAman.baca(berkas)?.let { adapter.fromJson(it)?.savedAt } }.getOrNull()
            // Age comes from the draft's own savedAt. Only when the file can't be read or parsed
            // does it fall back to the file's modification time. Example: savedAt 31 days ago
            // gives 2,678,400,000 ms, which is over the 2,592,000,000 ms limit, so the file is
            // deleted.
            if (sekarang - (disimpan ?: berkas.lastModified()) > UMUR_MAKS_MS) runCatching { berkas.delete() }
        }
    }

    /** Hasil [isiKolom]. [DRAF_TIDAK_ADA] = draf tak ada atau berkasnya tak terbaca. */
    enum class HasilIsi { TERISI, DRAF_TIDAK_ADA, DRAF_GARDU_LAIN, KOLOM_SUDAH_TERISI, SLOT_TIDAK_DIKENAL }

    /**
     * Isi satu kolom draf gardu, hanya bila kolom itu masih kosong; kolom yang sudah terisi
     * tak pernah ditimpa dan [Draft.step] dibiarkan.
     */
    @Synchronized
    fun isiKolom(
        garduCode: String,
        slot: String,
        nilai: String
    ): HasilIsi {
        // This reads raw, without the hasContent filter, so columns can be filled even in an empty
        // draft. Because of the shared file names noted in berkasUntuk, the stored garduCode is
        // compared to the requested one before writing.
        val d = bacaMentah(garduCode) ?: return HasilIsi.DRAF_TIDAK_ADA
        // Draf yang terbaca harus milik gardu yang diminta.
        if (d.garduCode != garduCode) return HasilIsi.DRAF_GARDU_LAIN
        // Hanya kolom kosong yang diisi; slot tak dikenal dilaporkan sebagai hasil tersendiri.
        val sekarang = bacaKolom(d, slot) ?: return HasilIsi.SLOT_TIDAK_DIKENAL
        if (sekarang.isNotBlank()) return HasilIsi.KOLOM_SUDAH_TERISI
        // Simpan lewat `save`, supaya gagal tulis tetap tercatat.
        val d2 = terapkanKolom(d, slot, nilai) ?: return HasilIsi.SLOT_TIDAK_DIKENAL
        // The rest of the draft, including step and savedAt, is written back as it was read.
        save(d2)
        return HasilIsi.TERISI
    }

    /** "j<idx>_<kolom>" → kolom per-jurusan; slot lain → kolom induk. */
    private val POLA_JURUSAN = Regex("^j(\\d+)_(.+)$")

    // Peta slot → (baca, tulis) untuk kolom induk draf; dipakai bacaKolom dan terapkanKolom.
    private val kolomInduk: Map<String, Pair<(Draft) -> String, (Draft, String) -> Draft>> = mapOf(
        "iR" to (({ d: Draft -> d.iR }) to { d, s -> d.copy(iR = s) }),
        "iS" to (({ d: Draft -> d.iS }) to { d, s -> d.copy(iS = s) }),
        "iT" to (({ d: Draft -> d.iT }) to { d, s -> d.copy(iT = s) }),
        "iN" to (({ d: Draft -> d.iN }) to { d, s -> d.copy(iN = s) }),
        "vR" to (({ d: Draft -> d.vR }) to { d, s -> d.copy(vR = s) }),
        "vS" to (({ d: Draft -> d.vS }) to { d, s -> d.copy(vS = s) }),
        "vT" to (({ d: Draft -> d.vT }) to { d, s -> d.copy(vT = s) }),
        "vRS" to (({ d: Draft -> d.vRS }) to { d, s -> d.copy(vRS = s) }),
        "vST" to (({ d: Draft -> d.vST }) to { d, s -> d.copy(vST = s) }),
        "vTR" to (({ d: Draft -> d.vTR }) to { d, s -> d.copy(vTR = s) }),
        "pfR" to (({ d: Draft -> d.pfR }) to { d, s -> d.copy(pfR = s) }),
        "pfS" to (({ d: Draft -> d.pfS }) to { d, s -> d.copy(pfS = s) }),
        "pfT" to (({ d: Draft -> d.pfT }) to { d, s -> d.copy(pfT = s) }),
        "pkIR" to (({ d: Draft -> d.pkIR }) to { d, s -> d.copy(pkIR = s) }),
        "pkIS" to (({ d: Draft -> d.pkIS }) to { d, s -> d.copy(pkIS = s) }),
        "pkIT" to (({ d: Draft -> d.pkIT }) to { d, s -> d.copy(pkIT = s) }),
        "pkIN" to (({ d: Draft -> d.pkIN }) to { d, s -> d.copy(pkIN = s) }),
        "pkVR" to (({ d: Draft -> d.pkVR }) to { d, s -> d.copy(pkVR = s) }),
        "pkVS" to (({ d: Draft -> d.pkVS }) to { d, s -> d.copy(pkVS = s) }),
        "pkVT" to (({ d: Draft -> d.pkVT }) to { d, s -> d.copy(pkVT = s) })
    )

    internal val kolomJurusan: Map<String, Pair<(JurusanReading) -> String, (JurusanReading, String) -> JurusanReading>> = mapOf(
        "iR" to (({ j: JurusanReading -> j.iR }) to { j, s -> j.copy(iR = s) }),
        "iS" to (({ j: JurusanReading -> j.iS }) to { j, s -> j.copy(iS = s) }),
        "iT" to (({ j: JurusanReading -> j.iT }) to { j, s -> j.copy(iT = s) }),
        "iN" to (({ j: JurusanReading -> j.iN }) to { j, s -> j.copy(iN = s) }),
        "vR" to (({ j: JurusanReading -> j.vR }) to { j, s -> j.copy(vR = s) }),
        "vS" to (({ j: JurusanReading -> j.vS }) to { j, s -> j.copy(vS = s) }),
        "vT" to (({ j: JurusanReading -> j.vT }) to { j, s -> j.copy(vT = s) }),
        "nhR" to (({ j: JurusanReading -> j.nhR }) to { j, s -> j.copy(nhR = s) }),
        "nhS" to (({ j: JurusanReading -> j.nhS }) to { j, s -> j.copy(nhS = s) }),
        "nhT" to (({ j: JurusanReading -> j.nhT }) to { j, s -> j.copy(nhT = s) })
    )

    /** Bentuk-baca satu slot; null = slot ini tak dikenal. */
    internal fun bacaKolom(d: Draft, slot: String): String? {
        val cocok = POLA_JURUSAN.find(slot)
        if (cocok != null) {
            // A group of digits too large for Int, such as "j99999999999_iR", yields null and so
            // an unknown slot.
            val i = cocok.groupValues[1].toIntOrNull() ?: return null
            // An index outside the existing jurusan list counts as unknown. No new entries are
            // ever created.
            if (i !in d.jurusan.indices) return null
            // The part after the underscore must be a per-jurusan key. For example, "j0_pfR" is
            // unknown because pfR exists only on the parent.
            return kolomJurusan[cocok.groupValues[2]]?.first?.invoke(d.jurusan[i])
        }
        return kolomInduk[slot]?.first?.invoke(d)
    }

    /**
     * Bentuk-tulis satu slot: kembalikan draf baru dengan slot terisi, atau null = tolak
     * (slot atau nilai kosong, slot tak dikenal, atau slot sudah terisi).
     */
    internal fun terapkanKolom(d: Draft, slot: String, nilai: String): Draft? {
        // Blank values are refused, so filling can never leave a column still blank.
        if (slot.isBlank() || nilai.isBlank()) return null
        val cocok = POLA_JURUSAN.find(slot)
        return if (cocok != null) {
            val i = cocok.groupValues[1].toIntOrNull() ?: return null
            if (i !in d.jurusan.indices) return null
            val kunci = kolomJurusan[cocok.groupValues[2]] ?: return null
            val jurusan = d.jurusan[i]
            if (kunci.first(jurusan).isNotBlank()) return null
            // The list is copied, so the original draft d is unchanged.
            val baru = d.jurusan.toMutableList().also { it[i] = kunci.second(jurusan, nilai) }
            d.copy(jurusan = baru)
        } else {
            val kunci = kolomInduk[slot] ?: return null
            if (kunci.first(d).isNotBlank()) return null
            kunci.second(d, nilai)
        }
    }

    /**
     * savedAt defaults to construction time, and save does not refresh it. Callers that want a new
     * timestamp must set it themselves.
     */
    data class Draft(
        val garduCode: String,
        val session: String,
        val weather: String,
        val k3Checked: List<String> = emptyList(),
        val iR: String = "",
        val iS: String = "",
        val iT: String = "",
        val iN: String = "",
        val vR: String = "",
        val vS: String = "",
        val vT: String = "",
        val vRS: String = "",
        val vST: String = "",
        val vTR: String = "",
        val pfR: String = "",
        val pfS: String = "",
        val pfT: String = "",
        val pkIR: String = "",   val pkIS: String = "",   val pkIT: String = "",   val pkIN: String = "",
        val pkVR: String = "", val pkVS: String = "",  val pkVT: String = "",
        val alatUkur: String = "",
        val jurusan: List<JurusanReading> = emptyList(),
        val notes: String = "",
        val photos: List<EvidencePhoto> = emptyList(),
        val sopConfirmed: Boolean = false,
        val step: Int = 1,
        val savedAt: Long = System.currentTimeMillis()
    ) {
        /** Anggap "ada isi" kalau salah satu kolom ketik terisi, ada foto, jurusan tersentuh,
         *  k3 dicentang, SOP dikonfirmasi, atau step sudah melewati langkah pertama. */
        val hasContent: Boolean
            get() = listOf(iR, iS, iT, iN, vR, vS, vT, vRS, vST, vTR, pfR, pfS, pfT, pkIR, pkIS, pkIT, pkIN, pkVR, pkVS, pkVT, notes).any { it.isNotBlank() }
                || photos.isNotEmpty()
                || jurusan.any { !it.isUntouched }
                || k3Checked.isNotEmpty()
                || sopConfirmed
                || step > 1
    }
}
