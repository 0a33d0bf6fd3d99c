/*
 * Holds reading settings as one value, and every field has a default, so no argument is required.
 */
package com.example.data.api

/**
 * Only rentang and keterangan may be null, and rentang maps each key to a list of Doubles.
 */
data class EmsKemampuanBaca(
    val aktif: Boolean = false,
    val mesin: String = "lokal",
    val penyedia: String = "",
    val penyedia_siap: List<String> = emptyList(),
    val simpan_foto: Boolean = false,
    val rentang: Map<String, List<Double>>? = null,
    val keterangan: String? = null,

    val mode_isi: String = "manual",
    val luring_boleh_ketik: Boolean = true,   // boleh ketik manual saat luring
    val harmonic_input: String = "mati",
    val geofence_aktif: Boolean = false,      // geofence aktif?
    val geofence_meter: Double = 10.0
)
