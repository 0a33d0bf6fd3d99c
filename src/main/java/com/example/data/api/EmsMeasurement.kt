package com.example.data.api

/**
 * Measurement record: per-phase voltage and current readings (R/S/T/N)
 * together with the derived loading, unbalance and harmonic values.
 */
data class EmsMeasurement(
    val id: String,
    val stage: String? = null,
    val measured_at: String? = null,
    val duration_min: Int? = null,
    val load_condition: String? = null,

    val v_r: Double? = null,
    val v_s: Double? = null,
    val v_t: Double? = null,

    val i_r: Double? = null,
    val i_s: Double? = null,
    val i_t: Double? = null,
    val i_n: Double? = null,
    val i_avg: Double? = null,

    val unbalance_pct: Double? = null,
    val unbalance_category: String? = null,

    val neutral_ratio_pct: Double? = null,
    val total_kva: Double? = null,
    val total_kw: Double? = null,
    val loading_pct: Double? = null,
    val loading_category: String? = null,
    val loss_kw: Double? = null,
    val quality_status: String? = null,

    val notes: String? = null,
    val measured_by_name: String? = null,
    val wo_id: String? = null,

    val jurusan: List<EmsJurusanTerukur>? = null,

    val thd_i_avg_pct: Double? = null,
    val thd_v_max_pct: Double? = null,
    val triplen_indication_pct: Double? = null,
    val harmonisa_category: String? = null,
    val harmonic_instrument: String? = null,
)
