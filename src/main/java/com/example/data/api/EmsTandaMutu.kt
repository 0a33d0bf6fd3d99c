package com.example.data.api

/** Tanda mutu data per field, dengan pesan dan tingkat keparahan. */
data class EmsTandaMutu(
    val field: String? = null,
    val message: String? = null,
    val severity: String? = null
)
