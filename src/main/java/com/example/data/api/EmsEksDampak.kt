/*
 * Estimated and validated monthly kWh and rupiah figures with validated and analysed counts, all
 * defaulting to zero.
 */
package com.example.data.api

data class EmsEksDampak(
    val estimated_kwh_month: Double = 0.0,
    val estimated_rupiah_month: Double = 0.0,
    val validated_kwh_month: Double = 0.0,
    val validated_rupiah_month: Double = 0.0,
    val validated_count: Int = 0,
    val analysed_count: Int = 0
)
