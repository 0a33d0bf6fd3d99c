/*
 * Groups a summary, before and projected unbalance, phase moves, three projected values, a loss
 * estimate and caveats; lists default to empty and numbers to 0.0.
 */
package com.example.data.api

data class EmsRecommendationBody(
    val summary: String? = null,
    val before: EmsUnbalance? = null,
    val projected: EmsUnbalance? = null,
    val moves: List<EmsPhaseMove> = emptyList(),
    val projected_ir: Double = 0.0,
    val projected_is: Double = 0.0,
    val projected_it: Double = 0.0,
    val est_loss_reduction_kw: Double = 0.0,
    val caveats: List<String> = emptyList()
)
