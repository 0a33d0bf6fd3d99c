/*
 * Holds one measurement response; only id must be supplied.
 */
package com.example.data.api

/**
 * Every other field has a default, so omitted analysis sections stay null and duplicate stays
 * false.
 */
data class EmsMeasurementResult(
    val id: String,
    val package_id: String? = null,
    val duplicate: Boolean = false,
    val message: String? = null,
    val unbalance: EmsUnbalance? = null,
    val loading: EmsLoading? = null,
    val loss_kw: Double? = null,
    val quality: EmsQuality? = null,
    val jurusan: EmsJurusanAnalysis? = null,
    val harmonisa: EmsHarmonisa? = null
)
