/*
 * Reads one location fix and publishes it in order: the fix first, then the cleared reading flag,
 * then a note that is set only when no fix came back.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.DeviceLocation

internal suspend fun readGpsFix(
    context: Context,
    gpsFix: MutableState<DeviceLocation.Fix?>,
    gpsReading: MutableState<Boolean>,
    gpsNote: MutableState<String?>,
) {
    val fix = DeviceLocation.read(context)
    gpsFix.value = fix
    gpsReading.value = false
    // For a null fix, disabled location services take precedence; otherwise the note says there is
    // no lock yet.
    gpsNote.value =
        if (fix != null) null else {
            if (!DeviceLocation.isEnabled(context)) "Layanan lokasi mati di perangkat ini."
            else "GPS belum mengunci posisi. Coba lagi di tempat yang lebih terbuka."
        }
}
