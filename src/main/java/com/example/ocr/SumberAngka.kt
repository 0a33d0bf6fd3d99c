package com.example.ocr

/** Asal nilai angka yang dicatat. */
object SumberAngka {
    // Nilai dari mesin (tanpa koreksi operator)
    const val MESIN = "mesin"
    // Operator mengetik manual
    const val KETIK_MANUAL = "ketik_manual"
    // Operator mengoreksi hasil mesin
    const val KOREKSI = "koreksi"
}
