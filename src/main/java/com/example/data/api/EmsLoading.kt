package com.example.data.api

// ── Loading ──────────────────────────────────────────────────────────────────
data class EmsLoading(
    val total_kva: Double = 0.0,
    val total_kw: Double = 0.0,
    val loading_pct: Double = 0.0,
    val category: String = "",
    val nominal_current_a: Double = 0.0,
    val available_kva: Double = 0.0
)
