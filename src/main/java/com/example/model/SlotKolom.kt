package com.example.model

/**
 * Label manusia untuk slot meter gardu.
 *
 * Kunci gabungan "jN_kolom" menandai kolom milik jurusan ke-N; huruf jurusan
 * diturunkan dari indeks (0 = A).
 */
object SlotKolom {

    private val polaJurusan = Regex("""^j(\d+)_(.+)$""")

    private val kolom = mapOf(
        "iR" to "Arus R", "iS" to "Arus S", "iT" to "Arus T", "iN" to "Arus N",
        "vR" to "Tegangan R–N", "vS" to "Tegangan S–N", "vT" to "Tegangan T–N",
        "vRS" to "Tegangan R–S", "vST" to "Tegangan S–T", "vTR" to "Tegangan T–R",
        "pfR" to "Cos φ R", "pfS" to "Cos φ S", "pfT" to "Cos φ T",
        "nhR" to "NH fuse R", "nhS" to "NH fuse S", "nhT" to "NH fuse T"
    )

    fun label(slot: String): String {
        val m = polaJurusan.find(slot)
        if (m != null) {
            // Digits too large for Int fail to parse, and the whole slot string is returned
            // unchanged.
            val idx = m.groupValues[1].toIntOrNull() ?: return slot
            // Index 0 gives 'A'. For example, "j1_iR" becomes "Jurusan B — Arus R". An unknown
            // column suffix is shown raw.
            val huruf = ('A' + idx).toString()
            val suku = kolom[m.groupValues[2]] ?: m.groupValues[2]
            return "Jurusan $huruf — $suku"
        }
        return kolom[slot] ?: slot
    }

    /**
     * Kode subjek foto untuk slot meter: arus untuk kolom "i…", tegangan untuk
     * kolom "v…", selain itu pengukuran gardu umum.
     */
    fun subjek(slot: String): String {
        // The prefix test is case-sensitive, so "j0_vRS" maps to voltage but "VR" falls to
        // "ukur_gardu".
        val suku = polaJurusan.find(slot)?.groupValues?.get(2) ?: slot
        return when {
            suku.startsWith("i") -> "ukur_arus_gardu"
            suku.startsWith("v") -> "ukur_tegangan_gardu"
            else -> "ukur_gardu"
        }
    }
}
