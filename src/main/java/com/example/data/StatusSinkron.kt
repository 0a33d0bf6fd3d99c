package com.example.data

/**
 * Status proses sinkronisasi, dengan teks tampilan tetap ([label]).
 */
enum class StatusSinkron(val label: String) {
    /**
     * Labels are user-facing text, not identifiers; changing one changes the UI.
     */
    MENUNGGU("Menunggu Sinkronisasi"),
    TERSINKRON("✓ Tersinkronisasi"),
    DITOLAK("Ditolak EMS"),
    BATAL("Tidak terkirim")
}
