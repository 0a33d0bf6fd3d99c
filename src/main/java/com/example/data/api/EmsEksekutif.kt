/*
 * Groups the transformer, work-order, sr_groups and impact summaries with monthly and priority
 * lists; every field has a default, so EmsEksekutif() needs no arguments.
 */
package com.example.data.api

data class EmsEksekutif(
    val target: EmsTarget = EmsTarget(),
    val transformers: EmsEksGardu = EmsEksGardu(),
    val work_orders: EmsEksPekerjaan = EmsEksPekerjaan(),
    val sr_groups: EmsEksSr = EmsEksSr(),
    val impact: EmsEksDampak = EmsEksDampak(),
    val monthly: List<EmsEksBulan> = emptyList(),
    val top_priority: List<EmsGarduPrioritas> = emptyList()
)
