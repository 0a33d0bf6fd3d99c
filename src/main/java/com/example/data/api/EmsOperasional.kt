package com.example.data.api

/** Dashboard operasional (ringkasan kerja harian). */
data class EmsOperasional(
    val summary: EmsOperasionalRingkas = EmsOperasionalRingkas()
)
