/*
 * Pairs a keputusan string with a catatan string, and both are required.
 */
package com.example.data.api

data class EmsKeputusanValidasi(
    val keputusan: String,
    val catatan: String
)
