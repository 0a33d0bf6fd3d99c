package com.example.data.api

// ====== Analysis ======

data class EmsJurusanInput(
    val jurusan: String,
    val i_r: Double = 0.0,
    val i_s: Double = 0.0,
    val i_t: Double = 0.0,
    val i_n: Double = 0.0,
    val v_r: Double = 0.0,
    val v_s: Double = 0.0,
    val v_t: Double = 0.0,
    val nh_fuse_r: Int = 0,
    val nh_fuse_s: Int = 0,
    val nh_fuse_t: Int = 0,
    val pakai_tegangan_utama: Boolean = false,
    val notes: String = ""
)
