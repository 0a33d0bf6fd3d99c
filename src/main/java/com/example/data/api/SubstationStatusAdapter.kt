package com.example.data.api

import android.util.Log
import com.example.model.SubstationStatus
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Moshi adapter untuk mengonversi string status gardu dari server
 * menjadi enum SubstationStatus. Status yang tidak dikenali ditandai sebagai WARNING.
 */
class SubstationStatusAdapter {

    @FromJson
    fun fromJson(value: String): SubstationStatus {
        // Trimming and upper-casing first means " normal " and "Normal" both map to NORMAL.
        return when (value.trim().uppercase()) {
            "NORMAL" -> SubstationStatus.NORMAL
            "WARNING", "WASPADA BEBAN", "WASPADAL BEBAN" -> SubstationStatus.WARNING
            "OVERLOAD" -> SubstationStatus.OVERLOAD
            else -> {
                // The raw, untrimmed value is logged so that odd spacing or casing from the server
                // stays visible.
                Log.w("SubstationStatus", "Status tidak dikenal dari server: '$value' — ditandai WASPADA")
                // An unknown status never makes parsing fail; it falls back to WARNING.
                SubstationStatus.WARNING
            }
        }
    }

    @ToJson
    fun toJson(status: SubstationStatus): String {
        // Writing the label rather than the enum name means the output may not parse back to the
        // same status.
        return status.label
    }
}
