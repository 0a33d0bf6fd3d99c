package com.example.data

import android.content.Context
import com.example.ocr.KemampuanBaca

/**
 * Penjaga jarak berbasis geofence: kantor menetapkan radius (meter) dari titik gardu
 * sebagai batas maksimal, lalu petugas di lapangan hanya boleh memfoto jika posisi
 * perangkatnya berada di dalam radius tersebut.
 */
object PenjagaJarak {

    sealed class Hasil {
        /** Boleh memfoto. */
        data object Boleh : Hasil()

        /** Ada di luar radius. [jarakM] jarak dari titik gardu, [radiusM] batas. */
        data class TerlaluJauh(val jarakM: Double, val radiusM: Double, val ketelitianM: Double) : Hasil()

        /**
         * Tidak bisa diputuskan karena posisi tidak didapat. Masuk sini: izin belum
         * diberikan, layanan lokasi mati, atau kunci GPS tak kunjung didapat.
         *
         * Keputusannya hanya satu: MENOLAK, selama geofence aktif.
         */
        data class TanpaPosisi(val sebab: String) : Hasil()
    }

    /**
     * Memutuskan apakah petugas boleh memfoto gardu ini sekarang.
     */
    suspend fun periksa(context: Context, titikGardu: Pair<Double, Double>?): Hasil {
        // With the geofence off this allows at once, without checking permission or location.
        if (!KemampuanBaca.geofenceAktif) return Hasil.Boleh
        // Tanpa koordinat gardu, tidak ada yang bisa diukur jaraknya.
        if (titikGardu == null || (titikGardu.first == 0.0 && titikGardu.second == 0.0)) {
            // A point of exactly (0, 0) counts as missing coordinates, so it also allows.
            return Hasil.Boleh
        }

        // The checks run in order: permission, then location service, then a fix. Each failure
        // returns here with its own message, so a later check only runs once the earlier ones
        // pass.
        if (!DeviceLocation.hasPermission(context)) {
            return Hasil.TanpaPosisi(
                "Izin lokasi belum diberikan, sementara kantor mengunci kamera pada radius gardu. " +
                    "Berikan izin lokasi untuk aplikasi ini, lalu coba lagi.",
            )
        }
        if (!DeviceLocation.isEnabled(context)) {
            return Hasil.TanpaPosisi(
                "Layanan lokasi mati di perangkat ini, sementara kantor mengunci kamera pada radius gardu. " +
                    "Nyalakan GPS, lalu coba lagi.",
            )
        }

        val fix = DeviceLocation.read(context)
        if (fix == null) {
            return Hasil.TanpaPosisi(
                "GPS belum mengunci posisi. Berdirilah di tempat yang lebih terbuka beberapa detik, lalu coba lagi.",
            )
        }

        val radius = KemampuanBaca.geofenceMeter
        // first is latitude and second is longitude, matching the order of the fix arguments.
        val jarak = DeviceLocation.distanceMeters(fix.lat, fix.lng, titikGardu.first, titikGardu.second)

        // Akurasi GPS punya lingkaran ketidakpastian sendiri. Discount sebesar itu dari
        // jaraknya, supaya foto di ambang tetap lewat.
        val jarakTerbaca = (jarak - fix.accuracyM).coerceAtLeast(0.0)

        // The comparison is strictly greater, so a reading exactly on the radius passes. Example:
        // distance 130 m, accuracy 40 m and radius 100 m give 90 m, which is allowed.
        return if (jarakTerbaca > radius) {
            // This reports the raw distance, not the discounted one, together with the accuracy
            // that was subtracted.
            Hasil.TerlaluJauh(jarak, radius, fix.accuracyM)
        } else {
            Hasil.Boleh
        }
    }
}
