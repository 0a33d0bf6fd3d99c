package com.example.data

import com.example.Ems
import com.example.data.api.EmsSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SesiTest {
    @Before fun siapkan() { Ems.siapkan() }

    @Test fun loginMenyimpanSesiDanMemuatProfil() {
        val hasil = Ems.masuk("wo.execute")
        assertEquals(SyncResult.Synced("Selamat bekerja, Budi Santoso"), hasil)
        assertTrue(GarduRepository.isLoggedIn.value)
        assertEquals("a1", EmsSession.accessToken)
        Ems.tunggu { EmsSession.parentUnit == "UP3 Raya" }
        assertEquals("ULP Kota", GarduRepository.unitKerja.value)
    }

    @Test fun loginDitolakTanpaSesi() {
        Ems.on("POST /api/auth/login", """{"error":"salah"}""", 401)
        val hasil = runBlocking { GarduRepository.login("budi", "keliru") }
        assertEquals(SyncResult.Rejected("Nama pengguna atau kata sandi salah."), hasil)
        assertFalse(GarduRepository.isLoggedIn.value)
        assertFalse(EmsSession.isLoggedIn)
    }
}
