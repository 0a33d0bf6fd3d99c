/*
 * Holds unbalance figures as an immutable value; no field is nullable, since each defaults to 0.0
 * or an empty string.
 */
package com.example.data.api

data class EmsUnbalance(
    val i_avg: Double = 0.0,
    val unbalance_pct: Double = 0.0,
    val category: String = "",
    val neutral_ratio_pct: Double = 0.0,
    val dominant_phase: String = "",
    val lightest_phase: String = ""
)
