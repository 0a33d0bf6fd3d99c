/*
 * Holds three optional numeric targets, each null when not given.
 */
package com.example.data.api

data class EmsTarget(
    val transformers: Double? = null,
    val sr_groups: Double? = null,
    val loss_reduction_kwh: Double? = null
)
