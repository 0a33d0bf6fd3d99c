package com.example.data.api

/**
 * Usulan pemindahan satu pelanggan dari satu fase ke fase lain,
 * beserta estimasi arusnya.
 */
data class EmsPhaseMove(
    val candidate: EmsPhaseMoveCandidate? = null,
    val from_phase: String? = null,
    val to_phase: String? = null,
    val est_current_a: Double = 0.0
)
