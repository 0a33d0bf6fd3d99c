/*
 * Defines a read-only value for one record: a required string id plus optional text fields,
 * numeric readings and nested lists, with equals, hashCode and copy generated from every property.
 */
package com.example.data.api

/**
 * Only id lacks a default, so callers must null-check each other property, and a null list differs
 * from an empty one.
 */
data class EmsPengukuranDetail(
    val id: String,
    val transformer_code: String? = null,
    val transformer_name: String? = null,
    val unit_name: String? = null,
    val measured_at: String? = null,
    val measured_by: String? = null,
    val measured_by_name: String? = null,
    val stage: String? = null,
    val i_r: Double? = null,
    val i_s: Double? = null,
    val i_t: Double? = null,
    val i_n: Double? = null,
    val v_r: Double? = null,
    val v_s: Double? = null,
    val v_t: Double? = null,
    val loading_pct: Double? = null,
    val unbalance_pct: Double? = null,
    val quality_status: String? = null,
    val quality_flags: List<EmsTandaMutu>? = null,
    val validation_status: String? = null,
    val status_tinjau: String? = null,
    val validation_note: String? = null,
    val validated_by_name: String? = null,
    val notes: String? = null,
    val photos: List<EmsFotoPengukuran>? = null,
    val reads: List<EmsBacaanMesin>? = null
)
