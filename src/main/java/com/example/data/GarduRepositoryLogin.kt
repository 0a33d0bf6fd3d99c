package com.example.data

import com.example.data.api.EmsClient
import com.example.data.api.EmsSession
import com.example.data.api.LoginRequest
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Masuk ke basis. Penolakan basis dijawab Rejected; gagal karena jaringan
 * dijawab Queued.
 */
internal suspend fun GarduRepository.loginFor(username: String, password: String): SyncResult {
    // Network failures become Queued so the caller can retry later; server answers, including 401,
    // become Rejected.
    return try {
        val response = EmsClient.api.login(
            LoginRequest(username.trim(), password, EmsSession.deviceId)
        )
        // The caches are cleared only when save reports true, so a repeat login keeps the cached
        // data.
        if (EmsSession.save(response)) {
            // Akun berganti → seluruh cadangan yang bawa jejak petugas lama
            // wajib bersih.
            TransformerCache.clear()
            dashboard.value = null
            profile.value = null
            _substations.value = emptyList()
            _activities.value = emptyList()
            _pengukuranSaya.value = null
            _antreanTinjau.value = null
            // Jejak beranda lama tak boleh menempel ke akun baru.
            lupakanBeranda()
        }
        // These flags are set only after a successful response, so a failed login leaves the
        // previous state untouched.
        isLoggedIn.value = true
        // Resetting to zero clears any expired-session warning counted against queued
        // measurements.
        sesiHabisDenganAntrean.value = 0
        // Login berhasil = basis sudah menjawab; tanda sehat langsung
        // pindah "Tersambung".
        StatusEms.menjawab()
        // Pengukuran yang tersimpan sebelum sesi kedaluwarsa dikirim begitu
        // sesi baru berdiri.
        if (SyncQueue.pendingCount.value > 0) jadwalkanPengiriman()
        // Tindak lanjut setelah login berjalan terpisah; masuk tak
        // menunggunya.
        appScope?.launch { loginFollowUp() }
        SyncResult.Synced("Selamat bekerja, ${response.user.name}")
    } catch (t: HttpException) {
        // A 401 here means bad credentials, so the user gets a fixed message instead of the server
        // text.
        if (t.code() == 401) {
            SyncResult.Rejected("Nama pengguna atau kata sandi salah.")
        } else SyncResult.Rejected(errorMessageOf(t))
    } catch (t: IOException) {
        SyncResult.Queued(t.message ?: "Jaringan tidak tersedia")
    } catch (ce: CancellationException) {
        // Cancellation is rethrown before the generic catch, so a cancelled login is never
        // reported as Rejected.
        throw ce
    } catch (t: Exception) {
        SyncResult.Rejected(t.message ?: "Kesalahan tak terduga")
    }
}
