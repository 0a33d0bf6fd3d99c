/*
 * Holds a record of text identifiers plus nullable strings, doubles and an integer.
 */
package com.example.data.api

/**
 * Every field has a default, so the no-argument constructor is valid.
 */
data class EmsGarduPrioritas(
    val id: String = "",
    val code: String = "",
    val name: String = "",
    val unit_name: String? = null,
    val condition_status: String? = null,
    val kondisi_se: String? = null,
    val priority_score: Double? = null,
    val last_loading_pct: Double? = null,
    val last_unbalance_pct: Double? = null,
    val customer_count: Int? = null
)
