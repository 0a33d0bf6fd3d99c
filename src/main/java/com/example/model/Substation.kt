package com.example.model

/**
 * Substation data with its latest measurements.
 */
data class Substation(
    val id: String,
    val code: String,            // Substation Code
    val name: String,            // Unit Name
    val address: String,         // Address Description
    val distanceKm: Double,      // Distance (km)
    val capacityKva: Double,     // KVA rating
    val vectorGroup: String = "",         // e.g., "Dyn5", "Yyn0"
    val voltageRatio: String = "",        // e.g., "20kV/400V"
    val feedersCount: Int = 0,
    val feederName: String = "",          // e.g., "Jurusan A"
    val loadPercentage: Double,  // Load percentage
    val status: SubstationStatus, // WARNING / OVERLOAD / NORMAL
    val rCurrent: Double,        // Ampere R (A)
    val sCurrent: Double,        // Ampere S (A)
    val tCurrent: Double,        // Ampere T (A)
    val nCurrent: Double,        // Ampere N (A)
    val rVolt: Double = 0.0,     // Volt R-N
    val sVolt: Double = 0.0,     // Volt S-N
    val tVolt: Double = 0.0,     // Volt T-N
    val imbalancePct: Double,    // Imbalance percentage
    val lastMeasured: String,    // Date & time string
    val inspector: String = "",       // Assigned Inspector
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val lastMeasuredAt: String? = null,
    val priorityScore: Double? = null
)
