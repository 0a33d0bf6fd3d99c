/*
 * Holds the total and selesai counts for sr_groups, both defaulting to zero.
 */
package com.example.data.api

data class EmsEksSr(
    val total: Int = 0,
    val selesai: Int = 0
)
