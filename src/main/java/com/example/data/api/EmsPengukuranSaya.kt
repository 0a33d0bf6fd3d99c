package com.example.data.api

/**
 * Satu pengukuran milik petugas login.
 */
data class EmsPengukuranSaya(
    val id: String,
    val transformer_id: String? = null,
    val transformer_code: String? = null,
    val transformer_name: String? = null,
    val measured_at: String? = null,
    val stage: String? = null,
    val loading_pct: Double? = null,
    val unbalance_pct: Double? = null,
    val quality_status: String? = null,
    val validation_status: String? = null,
    val status_tinjau: String? = null,
    val validation_note: String? = null,
    val validated_by_name: String? = null,
    val validated_at: String? = null,
    val jumlah_foto: Int? = null,
    val measured_by_name: String? = null,
    val unit_name: String? = null,
    val bacaan_janggal: Int? = null,
    val jumlah_bacaan: Int? = null,
    // Tanda mutu data pengukuran; boleh null.
    val quality_flags: List<EmsTandaMutu>? = null
)
