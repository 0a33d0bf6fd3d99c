/*
 * Holds nullable heaviest_jurusan and lightest_jurusan, plus spread_pct defaulting to 0.0.
 */
package com.example.data.api

data class EmsJurusanAnalysis(
    val heaviest_jurusan: String? = null,
    val lightest_jurusan: String? = null,
    val spread_pct: Double = 0.0
)
