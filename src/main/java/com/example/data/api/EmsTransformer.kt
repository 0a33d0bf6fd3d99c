/*
 * Holds one transformer record as an immutable value: id, code and name are required, and every
 * other field has a default, so it may be left out when the object is built.
 */
package com.example.data.api

/**
 * Optional readings such as last_unbalance_pct and health_index default to null, which keeps a
 * missing value apart from zero, while counts default to 0 and voltage_lv defaults to 400.0.
 */
data class EmsTransformer(
    val id: String,
    val code: String,
    val name: String,
    val capacity_kva: Double = 0.0,
    val voltage_lv: Double = 400.0,
    val address: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val customer_count: Int = 0,
    val jurusan_count: Int = 0,
    val status: String? = null,
    val condition_status: String? = null,
    val last_unbalance_pct: Double? = null,
    val last_loading_pct: Double? = null,
    val last_measured_at: String? = null,
    val priority_score: Double? = null,
    val unit_id: String? = null,
    val unit_name: String? = null,
    val feeder_name: String? = null,
    val feeder_id: String? = null,
    val open_wo: Int = 0,
    val kondisi_se: String? = null,
    val health_index: Double? = null,
    val kelas_hi: String? = null,
    val dimensi_masalah: List<String>? = null
)
