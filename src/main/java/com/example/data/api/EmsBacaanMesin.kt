/*
 * One machine reading by id; every other field is nullable and defaults to null.
 */
package com.example.data.api

data class EmsBacaanMesin(
    val id: String,
    val field_slot: String? = null,
    val field_key: String? = null,
    val chosen_value: Double? = null,
    val corrected_value: Double? = null,
    val source: String? = null,
    val anomaly: String? = null
)
