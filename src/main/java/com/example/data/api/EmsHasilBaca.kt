/*
 * Holds one read result; every field has a default, so a no-argument instance is valid.
 */
package com.example.data.api

data class EmsHasilBaca(
    val id: String = "",
    val mesin: String = "",
    val model: String = "",
    val angka: List<EmsAngkaBaca> = emptyList(),
    val latensi_ms: Long = 0
)
