/*
 * Holds one measured record for a jurusan, with optional Double and Int readings.
 */
package com.example.data.api

/**
 * All fields except jurusan default to null when not given.
 */
data class EmsJurusanTerukur(
    val jurusan: String,
    val i_r: Double? = null,
    val i_s: Double? = null,
    val i_t: Double? = null,
    val i_n: Double? = null,
    val unbalance_pct: Double? = null,
    val share_pct: Double? = null,
    val nh_fuse_r: Int? = null,
    val nh_fuse_s: Int? = null,
    val nh_fuse_t: Int? = null,
    val nh_fuse_rating: Int? = null
)
