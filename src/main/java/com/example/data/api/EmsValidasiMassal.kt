/*
 * Pairs a list of ids with one catatan string; neither field has a default.
 */
package com.example.data.api

data class EmsValidasiMassal(
    val ids:     List<String>,
    val catatan: String
)
