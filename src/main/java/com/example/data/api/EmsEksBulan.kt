/*
 * Per-month completed count with estimated and validated kWh.
 */
package com.example.data.api

data class EmsEksBulan(
    val month: String = "",
    val completed: Int = 0,
    val est_kwh: Double = 0.0,
    val validated_kwh: Double = 0.0
)
