/*
 * Holds a record with a Boolean flag defaulting to false, a Double defaulting to zero, and eight
 * nullable fields defaulting to null.
 */
package com.example.data.api

data class EmsHarmonisa(
    val diukur: Boolean = false,
    val metode: String? = null,
    val neutral_base_a: Double = 0.0,
    val neutral_excess_a: Double? = null,
    val triplen_indication_pct: Double? = null,
    val indikasi_keyakinan: String? = null,
    val thd_i_avg_pct: Double? = null,
    val thd_v_max_pct: Double? = null,
    val kategori: String? = null,
    val extra_loss_kw: Double? = null
)
