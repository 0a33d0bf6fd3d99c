/*
 * Tests session handling through GarduRepository and EmsSession against the fake server Ems.
 * Routes are registered as "METHOD path" with a body and an optional status, and Ems.permintaan
 * returns the recorded request so its body can be inspected. The tests cover login success,
 * rejection and offline queuing, logout, and a token refresh that either retries the call or ends
 * the session.
 */
package com.example.data

import com.example.Ems
import com.example.data.api.EmsSession
import com.example.model.Substation
import com.example.model.SubstationStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SesiTest {
    /**
     * Ems.siapkan runs before every test, so no route or session state carries over between tests.
     */
    @Before fun siapkan() { Ems.siapkan() }

    @Test fun loginMenyimpanSesiDanMemuatProfil() {
        // Logging in with the "wo.execute" permission yields a Synced greeting that includes the
        // profile name, and leaves access token "a1" in EmsSession.
        val hasil = Ems.masuk("wo.execute")
        assertEquals(SyncResult.Synced("Selamat bekerja, Budi Santoso"), hasil)
        assertTrue(GarduRepository.isLoggedIn.value)
        assertEquals("a1", EmsSession.accessToken)
        // The profile arrives after login returns, so the test waits for parentUnit before reading
        // unitKerja.
        Ems.tunggu { EmsSession.parentUnit == "UP3 Raya" }
        assertEquals("ULP Kota", GarduRepository.unitKerja.value)
    }

    @Test fun loginDitolakTanpaSesi() {
        // A 401 on login maps to a fixed Rejected message and leaves no session.
        Ems.on("POST /api/auth/login", """{"error":"salah"}""", 401)
        val hasil = runBlocking { GarduRepository.login("budi", "keliru") }
        assertEquals(SyncResult.Rejected("Nama pengguna atau kata sandi salah."), hasil)
        assertFalse(GarduRepository.isLoggedIn.value)
        assertFalse(EmsSession.isLoggedIn)
    }

    @Test fun loginTanpaJaringanDiantrekan() {
        // The connection drops after the request is sent, so login is Queued rather than rejected,
        // and the user is still not logged in.
        putus("POST /api/auth/login")
        val hasil = runBlocking { GarduRepository.login("budi", "rahasia") }
        assertTrue(hasil is SyncResult.Queued)
        assertFalse(GarduRepository.isLoggedIn.value)
    }

    @Test fun logoutMembersihkanSesiTetapiAntreanTinggal() {
        // masukTuntas waits for all post-login requests, so they cannot arrive during the logout
        // checks.
        masukTuntas()
        Ems.on("POST /api/auth/logout", "{}")
        GarduRepository._substations.value = listOf(gardu("t1", "GD01"))
        TransformerCache.save(GarduRepository._substations.value)
        SyncQueue.add(PendingOp("op1", PendingOp.KIND_MEASUREMENT, "GD01", "{}", 1L, owner = "u1"))
        runBlocking { GarduRepository.logout() }
        // The logout request body must carry the refresh token "r1".
        assertTrue(Ems.permintaan("POST /api/auth/logout")!!.body.readUtf8().contains("r1"))
        assertFalse(EmsSession.isLoggedIn)
        assertFalse(GarduRepository.isLoggedIn.value)
        // Logout empties both the in-memory gardu list and TransformerCache, but the queued op op1
        // survives.
        assertTrue(GarduRepository.substationsFlow.value.isEmpty() && TransformerCache.load().isEmpty())
        assertNull(GarduRepository.profile.value)
        assertEquals(listOf("op1"), SyncQueue.snapshot().map { it.id })
    }

    @Test fun tokenKedaluwarsaDiperpanjangLaluDiulang() {
        masukTuntas()
        Ems.on("POST /api/auth/refresh", """{"access_token":"a2","expires_in":300}""")
        // Notifications answer 401 unless the Bearer token is "a2", so the list can only arrive
        // after a refresh followed by a retry.
        Ems.on("GET /api/me/notifications") {
            if (it.getHeader("Authorization") == "Bearer a2") Ems.json("""[{"id":"n1","title":"Beban","created_at":"2025-01-01"}]""")
            else Ems.json("{}", 401)
        }
        val hasil = runBlocking { GarduRepository.muatPemberitahuan() }
        assertEquals(listOf("n1"), hasil.data?.map { it.id })
        assertEquals("a2", EmsSession.accessToken)
        // The refresh request sends refresh token "r1".
        assertTrue(Ems.permintaan("POST /api/auth/refresh")!!.body.readUtf8().contains("r1"))
    }

    @Test fun perpanjanganDitolakMengakhiriSesi() {
        masukTuntas()
        SyncQueue.add(PendingOp("op1", PendingOp.KIND_MEASUREMENT, "GD01", "{}", 1L, owner = "u1"))
        // Both refresh and notifications return 401, so the refresh fails and the session ends.
        // sesiHabisDenganAntrean then reports the one op still queued.
        Ems.on("POST /api/auth/refresh", "{}", 401)
        Ems.on("GET /api/me/notifications", "{}", 401)
        val hasil = runBlocking { GarduRepository.muatPemberitahuan() }
        assertNotNull(hasil.pesan)
        assertNotNull(Ems.permintaan("POST /api/auth/refresh"))
        assertFalse(GarduRepository.isLoggedIn.value)
        assertFalse(EmsSession.isLoggedIn)
        assertEquals(1, GarduRepository.sesiHabisDenganAntrean.value)
    }
}

/**
 * Builds a minimal NORMAL Substation with every reading at zero. It is internal so other tests in
 * this package can reuse it.
 */
internal fun gardu(id: String, kode: String) = Substation(
    id = id, code = kode, name = "Gardu $kode", address = "", distanceKm = 0.0, capacityKva = 100.0,
    loadPercentage = 0.0, status = SubstationStatus.NORMAL, rCurrent = 0.0, sCurrent = 0.0, tCurrent = 0.0,
    nCurrent = 0.0, imbalancePct = 0.0, lastMeasured = "",
)
