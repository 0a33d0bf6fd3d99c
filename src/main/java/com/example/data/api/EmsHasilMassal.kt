/*
 * Holds two counts, divalidasi and dilewati, both defaulting to zero.
 */
package com.example.data.api

data class EmsHasilMassal(
    val divalidasi: Int = 0,
    val dilewati: Int = 0
)
