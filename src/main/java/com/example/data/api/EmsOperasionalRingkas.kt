package com.example.data.api

/**
 * Every counter defaults to 0, so missing fields read as zero rather than failing.
 */
data class EmsOperasionalRingkas(
    val today: Int = 0,
    val overdue: Int = 0,
    val awaiting_verification: Int = 0,
    val rejected: Int = 0,
    val in_progress: Int = 0,
    val high_risk: Int = 0,
    // Jumlah titik dengan kualitas tidak valid; default 0 bila field tidak dikirim.
    val invalid_quality: Int = 0
)
