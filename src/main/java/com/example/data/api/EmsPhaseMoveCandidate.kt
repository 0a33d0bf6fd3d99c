package com.example.data.api

/** Pelanggan kandidat pemindahan antar-fase (bentuk ringkas) */
data class EmsPhaseMoveCandidate(
    val idpel: String? = null,
    val name: String? = null,
    val phase: String? = null,
    val power_va: Int = 0,
    val est_current_a: Double = 0.0,
    val pole_code: String? = null
)
