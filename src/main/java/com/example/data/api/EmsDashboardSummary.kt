/*
 * Aggregate dashboard totals and averages, each field defaulting to zero.
 */
package com.example.data.api

data class EmsDashboardSummary(
    val total: Int = 0,
    val avg_unbalance: Double = 0.0,
    val avg_loading: Double = 0.0,
    val total_capacity_kva: Double = 0.0,
    val total_customers: Int = 0
)
