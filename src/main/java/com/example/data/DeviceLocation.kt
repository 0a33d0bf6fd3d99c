/*
 * Gives the device position through the platform LocationManager. read first requires a location
 * permission and an enabled GPS or network provider. It then prefers the most accurate last-known
 * fix no older than two minutes. Failing that, and only on Android R or later, it waits up to
 * fifteen seconds for a new fix from the first enabled provider. distanceMeters gives great-circle
 * distance, and keFix turns a platform Location into the small Fix value used elsewhere.
 */
package com.example.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Posisi perangkat lewat [LocationManager]: izin, layanan lokasi, satu kali baca posisi, dan
 * jarak antar-titik.
 */
object DeviceLocation {
    /** Posisi terbaru yang masih dianggap segar (2 menit). */
    private const val UMUR_SEGAR_MS = 2 * 60_000L
    /**
     * When this limit passes, withTimeoutOrNull returns null and cancels the waiting continuation,
     * so a late callback is dropped by the isActive check.
     */
    private const val BATAS_TUNGGU_MS = 15_000L

    /**
     * accuracyM is 0.0 when the Location reports no accuracy (see keFix), so zero here means
     * unknown rather than exact.
     */
    data class Fix(val lat: Double, val lng: Double, val accuracyM: Double)

    /**
     * Either fine or coarse permission is enough, so read may return a coarse-only position.
     */
    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun isEnabled(ctx: Context): Boolean {
        // A missing service counts as disabled instead of throwing.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /** Satu posisi: yang terakhir bila masih segar, bila tidak tunggu posisi baru; null = tak ada. */
    @SuppressLint("MissingPermission")
    suspend fun read(ctx: Context): Fix? {
        if (!hasPermission(ctx) || !isEnabled(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is listed first, so when both providers are on, the new-fix request below uses GPS.
        val penyedia = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { lm.isProviderEnabled(it) }
        // A provider that throws is skipped so the other can still answer. Among fixes within
        // UMUR_SEGAR_MS of now, the smallest accuracy radius wins; for example, GPS at 12 m and
        // network at 40 m, both 30 s old, yields the GPS fix.
        val segar = penyedia.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time <= UMUR_SEGAR_MS }
            .minByOrNull { it.accuracy }
        if (segar != null) return segar.keFix()
        // getCurrentLocation exists only from API 30, so older devices without a fresh cached fix
        // get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return withTimeoutOrNull(BATAS_TUNGGU_MS) {
            // The callback runs on the main executor. A null location from the platform becomes a
            // null Fix.
            suspendCancellableCoroutine { lanjut ->
                lm.getCurrentLocation(penyedia.first(), null, ContextCompat.getMainExecutor(ctx)) { loc ->
                    if (lanjut.isActive) lanjut.resume(loc?.keFix())
                }
            }
        }
    }

    /** Jarak dua titik dalam meter (rumus haversine). */
    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Mean Earth radius in metres.
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        // a is the haversine of the central angle; two points 0.01° apart on one meridian give
        // about 1112 m.
        val a = Math.sin(dLat / 2).let { it * it } +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
        return 2 * r * Math.asin(Math.sqrt(a))
    }

    private fun Location.keFix() = Fix(latitude, longitude, if (hasAccuracy()) accuracy.toDouble() else 0.0)
}
