/*
 * Holds a status string and a numeric score, which default to an empty string and 0.0.
 */
package com.example.data.api

data class EmsQuality(
    val status: String = "",
    val score: Double = 0.0
)
