package com.example.data

import android.util.Log

import com.example.data.GarduRepository.ApiOutcome
import com.example.data.api.EmsApiService
import com.example.data.api.EmsClient
import com.example.data.api.EmsSession

import java.io.IOException
import java.util.concurrent.CancellationException

import retrofit2.HttpException

/**
 * Membungkus satu panggilan, memperbarui status koneksi, dan menerjemahkan semua
 * kegagalan (bisnis, otorisasi, jaringan) menjadi [ApiOutcome].
 */
internal suspend fun <T> GarduRepository.callApi(block: suspend (EmsApiService) -> T): ApiOutcome {
    // Every outcome of the call is mapped to an ApiOutcome, so callers never see an exception
    // except cancellation.
    return try {
        val value = block(EmsClient.api)
        StatusEms.menjawab()
        ApiOutcome.Ok(value)
    } catch (e: HttpException) {
        // Any HTTP error response still proves the server is reachable, so status is marked as
        // answering before classifying the error.
        StatusEms.menjawab()                                       // server menjawab
        if (e.code() == 401) {
            // Sesi kedaluwarsa: bersihkan kredensial, tandai logout, dan catat
            // jumlah pekerjaan yang masih tertunda di antrean lokal.
            EmsSession.clear()
            isLoggedIn.value = false
            // The pending count is captured after logout so the UI can warn that queued work
            // remains unsent.
            sesiHabisDenganAntrean.value = SyncQueue.pendingCount.value
        }
        val pesan = errorMessageOf(e)
        // Codes judged temporary become Tertahan and can be retried later; all other codes become
        // Rejected.
        if (kodeSementara(e.code())) ApiOutcome.Tertahan(pesan) else ApiOutcome.Rejected(pesan)
    } catch (e: IOException) {
        StatusEms.takTerjangkau()                                  // jaringan/server tak terjangkau
        ApiOutcome.Offline(e.message ?: "Jaringan tidak tersedia")
    } catch (e: CancellationException) {
        // This clause must stay ahead of the generic Exception catch, or cancellation would be
        // turned into Tertahan.
        throw e                                     // jangan ganggu pembatalan coroutine
    } catch (e: Exception) {
        // Jangan biarkan exception lain (parsing JSON, NPE dari perubahan skema
        // server, dll) merambat ke pemanggil. Treat sebagai Tertahan.
        Log.e("GarduRepository", "Panggilan EMS gagal tak terduga", e)
        ApiOutcome.Tertahan(e.message ?: "Kesalahan tak terduga")
    }
}
