/*
 * Keeps a fixed catalogue of survey photo subjects, each with a stored code, a display label and a
 * hint; labelOf searches it by code and falls back to the "Temuan lain" label.
 */
package com.example.model

/**
 * Subjek bukti foto survei — apa yang sedang difoto.
 */
object PhotoSubject {

    /**
     * labelOf matches on code alone, so label and hint are display text only.
     */
    data class Option(val code: String, val label: String, val hint: String)

    /**
     * labelOf scans this list in order, so the first entry wins on a duplicate code; the
     * "ukur_gardu" code from SlotKolom.subjek has no entry here and gets "Temuan lain".
     */
    val options: List<Option> = listOf(
        Option(
            "nameplate_gardu",
            "Nameplate gardu",
            "Papan nama trafo — kapasitas & nomor seri, bukti gardunya benar."
        ),
        Option("panel_gardu", "Panel/rak TR", "Keadaan panel jurusan beserta NH fuse terpasang."),
        Option("ukur_arus_gardu", "Bacaan tang ampere", "Jarum atau layar tang ampere saat arus induk dibaca."),
        Option("ukur_tegangan_gardu", "Bacaan tegangan", "Layar multimeter di terminal — diambil terpisah dari arus."),
        Option("lainnya", "Temuan lain", "Kerusakan, sambungan tidak wajar, atau apa pun yang perlu dilihat penyelia.")
    )

    /** Kode yang tidak dikenal jatuh ke label "Temuan lain". */
    fun labelOf(code: String): String =
        options.firstOrNull { it.code == code }?.label ?: "Temuan lain"
}
