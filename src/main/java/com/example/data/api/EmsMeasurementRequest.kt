package com.example.data.api

/**
 * Body payload for an EMS measurement.
 *
 * One request per measurement, carrying optional child [jurusan] series.
 */
data class EmsMeasurementRequest(
    val stage: String = "monitoring",
    val measured_at: String? = null,
    val duration_min: Int = 0,
    val load_condition: String = "",

    val v_r: Double = 0.0,
    val v_s: Double = 0.0,
    val v_t: Double = 0.0,
    val v_rs: Double = 0.0,
    val v_st: Double = 0.0,
    val v_tr: Double = 0.0,

    val i_r: Double? = 0.0,
    val i_s: Double? = 0.0,
    val i_t: Double? = 0.0,
    val i_n: Double? = 0.0,

    val pf_r: Double = 0.0,
    val pf_s: Double = 0.0,
    val pf_t: Double = 0.0,

    val lat: Double? = null,
    val lng: Double? = null,
    val gps_accuracy: Double? = null,

    val notes: String = "",
    val jurusan: List<EmsJurusanInput> = emptyList(),

    /** Idempotency key for this submission. */
    val idempotency_key: String,
    /** Device identifier. */
    val device_id: String = "",

    /** Peak current readings per conductor, in amperes. */
    val i_r_peak_a: Double = 0.0,
    val i_s_peak_a: Double = 0.0,
    val i_t_peak_a: Double = 0.0,
    val i_n_peak_a: Double = 0.0,

    /** Peak voltage readings per phase, in volts. */
    val v_r_peak_v: Double = 0.0,
    val v_s_peak_v: Double = 0.0,
    val v_t_peak_v: Double = 0.0,

    /** Instrument used for the harmonic measurement. */
    val harmonic_instrument: String = "",
)
