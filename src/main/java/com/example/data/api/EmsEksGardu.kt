/*
 * Holds per-status transformer counts; every count defaults to zero and hi_avg defaults to null.
 */
package com.example.data.api

data class EmsEksGardu(
    val total: Int = 0,
    val normal: Int = 0,
    val balanced: Int = 0,
    val se_kurang: Int = 0,
    val se_buruk: Int = 0,
    val hi_avg: Double? = null,
    val overload: Int = 0,
    val never_measured: Int = 0,
    val need_remeasure: Int = 0
)
