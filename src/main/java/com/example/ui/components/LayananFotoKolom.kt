package com.example.ui.components

/**
 * Layanan yang dipasok induk ke kolom foto: jalur berkas, simpan, hapus, titik gardu, dan posisi
 * petugas. Bawaannya tidak melakukan apa-apa dan mengembalikan null.
 */
data class LayananFotoKolom(
    val jalur: (String) -> String? = { null },
    val simpan: (String, String, String) -> Unit = { _, _, _ -> },
    val hapus: (String) -> Unit = {},
    val titikGardu: () -> Pair<Double, Double>? = { null },
    val posisiPetugas: () -> Pair<Double, Double>? = { null },
)
