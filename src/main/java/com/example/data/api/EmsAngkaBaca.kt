package com.example.data.api

/** Hasil pembacaan angka: teks yang terbaca beserta skornya. */
data class EmsAngkaBaca(
    val teks: String = "",
    val skor: Double = 0.0
)
