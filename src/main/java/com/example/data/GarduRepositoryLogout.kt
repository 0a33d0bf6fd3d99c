package com.example.data

import com.example.data.api.EmsClient
import com.example.data.api.EmsSession
import com.example.data.api.RefreshRequest
import com.example.ocr.KemampuanBaca

internal suspend fun GarduRepository.logoutFor() {
    try {
        // Without a refresh token the server call is skipped and only local state is cleared.
        EmsSession.refreshToken?.let { EmsClient.api.logout(RefreshRequest(it)) }
    } catch (_: Exception) {
        // Sesi tetap dibuang dari ponsel walau logout di basis gagal.
    }
    // The local session is cleared even if the server logout failed or was skipped.
    EmsSession.clear()
    TransformerCache.clear()
    // Kemampuan baca milik sesi lama ikut dilupakan.
    KemampuanBaca.lupakan()
    dashboard.value = null
    profile.value = null
    isLoggedIn.value = false
    // Tanda kontak sesi lama tak boleh diwariskan ke sesi berikutnya.
    StatusEms.lupakan()
    // Bersihkan cache data sesi. Pengukuran yang masih mengantre TIDAK
    // dibuang; login berikutnya mencoba mengirim itu dulu.
    _substations.value = emptyList()
    // Queued measurements in SyncQueue are left alone; only the displayed lists are emptied.
    _activities.value = emptyList()
    // Antrean milik akun lama wajib bersih sebelum ditayang ke akun baru.
    _pengukuranSaya.value = null
    _antreanTinjau.value = null
    // This runs last, after every session cache above is empty.
    lupakanBeranda()
}
