/*
 * Robolectric tests for the account, sending-history and notification screens against the fake Ems
 * server, plus two top-level helpers used across the package. lapor sends a report through
 * GarduRepository's real submit path, and gardu builds a Substation from defaults. Each test
 * registers server answers and seeds data, such as reports, a corrupt history file or the
 * substation list. It then composes one screen and polls for text, because answers arrive
 * asynchronously. Beyond what is shown, the tests check SyncQueue contents, login state and the
 * requests Ems recorded.
 */
package com.example.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.Ems
import com.example.data.GarduRepository
import com.example.data.RiwayatKirim
import com.example.data.SyncQueue
import com.example.data.api.EmsSession
import com.example.model.Substation
import com.example.model.SubstationStatus
import com.example.ui.screens.AkunScreen
import com.example.ui.screens.KirimanScreen
import com.example.ui.screens.PemberitahuanScreen
import com.example.ui.theme.MyApplicationTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Laporan ukur uji untuk gardu [kode], lewat jalur kirim yang sebenarnya. */
internal fun lapor(kode: String) = runBlocking {
    // The readings are fixed so that reports differ only by kode. runBlocking returns only after
    // the submit ends, and the tests rely on a failed send leaving the report in SyncQueue.
    GarduRepository.submitMeasurementReport(
        kode, "siang", "", 10.0, 11.0, 12.0, 1.0, 220.0, 221.0, 222.0, 380.0, 381.0, 382.0, 0.9, 0.9, 0.9,
        0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, "", null, null, null, "", emptyList(), emptyList(), emptyMap(),
    )
}

/**
 * Uses the code as both ids, and its name is "Gardu" followed by the code. The 0.0 default
 * coordinates are what the map test treats as having no coordinates.
 */
internal fun gardu(kode: String, status: SubstationStatus = SubstationStatus.NORMAL, lat: Double = 0.0, lng: Double = 0.0) =
    Substation(kode, kode, "Gardu $kode", "", 0.0, 100.0, loadPercentage = 50.0, status = status, rCurrent = 0.0,
        sCurrent = 0.0, tCurrent = 0.0, nCurrent = 0.0, imbalancePct = 0.0, lastMeasured = "", lat = lat, lng = lng)

/**
 * A tall window lets lower items such as Keluar Akun be composed and clicked without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class LayarTest {
    // Efek Compose dijalankan di utas utama uji (bukan di utas jaringan yang menjawab).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())

    @Before fun siapkan() { Ems.siapkan() }

    // The label names the missing text when the 20 s wait times out.
    private fun tunggu(teks: String) = rule.waitUntil("teks '$teks'", 20_000) {
        rule.onAllNodesWithText(teks, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    // Matches the whole text and needs exactly one node, so it fails when a text is ambiguous.
    private fun klik(teks: String) = rule.onNodeWithText(teks, useUnmergedTree = true).performClick()

    // While one report is held back, logging out first asks for confirmation, and Batal keeps the
    // session. Refreshing then sends the held report. Once the queue is empty, logging out
    // proceeds at once, shows a toast and clears the session.
    @Test fun akun_profil_segarkanMengirimTertahan_keluarBertanya() {
        Ems.on("GET /api/me", """{"id":"u1","name":"Budi Santoso","nip":"198812","role":"petugas","unit_id":"ulp1",
            "unit_name":"Kota","unit_type":"ULP","teams":[{"id":"t1","name":"Regu A"}]}""")
        Ems.masuk()
        // Tindak lanjut login selesai (kemampuan baca adalah langkah terakhirnya).
        Ems.tunggu { Ems.permintaan("GET /api/read-number/capability") != null }
        // Dropping the connection makes the send fail, so the report stays queued and the screen
        // counts "1 pengukuran".
        Ems.on("POST /api/transformers/") { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        lapor("GA01")
        rule.setContent { MyApplicationTheme { AkunScreen() } }

        listOf("Budi Santoso", "petugas", "198812", "Regu A", "ULP Kota", "UP3 Raya", "Unduh versi terbaru",
            "1 pengukuran")
            .forEach { tunggu(it) }
        // Masih ada kiriman: keluar bertanya dulu, Batal tidak keluar.
        klik("Keluar Akun")
        rule.onNodeWithText("1 pengukuran belum sampai EMS.").assertExists()
        klik("Batal")
        assertEquals(true, GarduRepository.isLoggedIn.value)

        // The route is replaced with a success so that "Segarkan data" can deliver the held
        // report.
        Ems.on("POST /api/transformers/", """{"id":"m1","package_id":"PKG-1"}""")
        klik("Segarkan data")
        tunggu("Data disegarkan; 1 kiriman tertahan berhasil dikirim.")
        rule.onNodeWithText("Tersambung").assertExists()
        rule.onNodeWithText("Tidak ada").assertExists()

        // Antrean kosong: keluar langsung.
        klik("Keluar Akun")
        // Logout finishes asynchronously, so both the flag and the toast are polled.
        rule.waitUntil(20_000) { !GarduRepository.isLoggedIn.value }
        rule.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == "Berhasil keluar" }
        // The session object must be cleared as well, not only the repository flag.
        assertFalse(EmsSession.isLoggedIn)
    }

    // A corrupt history file is reported on screen. GA is accepted with a package id, and GB is
    // rejected with its reason. GC and GD stay queued after attempt 1. Discarding GD after
    // confirmation marks it not sent, and retrying delivers GC.
    @Test fun kiriman_riwayatPerStatus_antrean_buang_kirimSekarang() {
        val app = RuntimeEnvironment.getApplication()
        // Invalid JSON is written before siapkan loads it, which makes the unreadable-history
        // notices appear.
        File(app.filesDir, "riwayat_kirim.json").writeText("{rusak")
        RiwayatKirim.siapkan(app.filesDir)
        Ems.on("POST /api/transformers/GA", """{"id":"m1","package_id":"PKG-1"}""")
        Ems.on("POST /api/transformers/GB", """{"error":"Arus netral tidak wajar"}""", 422)
        Ems.on("POST /api/transformers/GC", """{"error":"EMS sibuk"}""", 503)
        Ems.on("POST /api/transformers/GD", """{"error":"EMS sibuk"}""", 503)
        // Sent in order, so GC and GD stay queued in that order and index 1 of "Buang" below is
        // GD.
        listOf("GA", "GB", "GC", "GD").forEach(::lapor)
        rule.setContent { MyApplicationTheme { KirimanScreen(onBack = {}) } }

        listOf("Status: ✓ Tersinkronisasi", "PKG-1", "Status: Ditolak EMS", "Arus netral tidak wajar",
            "Ada simpanan yang tidak terbaca", "Catatan status pengukuran di ponsel tidak terbaca", "2 data menunggu sinkronisasi")
            .forEach { tunggu(it) }
        assertEquals(2, rule.onAllNodesWithText("Status: Menunggu Sinkronisasi").fetchSemanticsNodes().size)
        assertEquals(2, rule.onAllNodesWithText("Belum berhasil (percobaan ke-1): EMS sibuk").fetchSemanticsNodes().size)

        // Buang GD (baris antrean kedua): ditanya dulu, lalu riwayatnya BATAL.
        rule.onAllNodesWithText("Buang")[1].performClick()
        rule.onNodeWithText("Buang kiriman ini?").assertExists()
        // A dialog ancestor separates the confirm button from the list's own "Buang" buttons.
        rule.onNode(hasText("Buang") and hasAnyAncestor(isDialog())).performClick()
        tunggu("Status: Tidak terkirim")
        tunggu("Dibuang dari antrean oleh petugas.")
        // Only GC remains after GD is dropped.
        assertEquals(listOf("GC"), SyncQueue.snapshot().map { it.code })

        Ems.on("POST /api/transformers/GC", """{"id":"m3"}""")
        klik("Coba Kirim Sekarang")
        tunggu("Semua pekerjaan sudah sampai di EMS")
        // GA and GC are now both synchronized.
        assertEquals(2, rule.onAllNodesWithText("Status: ✓ Tersinkronisasi").fetchSemanticsNodes().size)
    }

    // With only GD01 known, clicking a notice for an unknown code only marks it read. Clicking
    // GD01's notice marks it read and opens its analysis, and "Baca semua" clears the rest.
    @Test fun pemberitahuan_belumDibaca_tandai_bukaGardu_bacaSemua() {
        // The flow is set directly so GD01 is known without fetching.
        GarduRepository._substations.value = listOf(gardu("GD01"))
        Ems.on("GET /api/me/notifications", """[
            {"id":"n1","title":"Beban lebih GD01","transformer_code":"GD01","severity":"critical","created_at":"2026-01-05T08:00:00Z"},
            {"id":"n2","title":"Gardu di luar daftar","transformer_code":"GX99","created_at":"2026-01-05T07:00:00Z"},
            {"id":"n3","title":"Jadwal ukur pekan ini","created_at":"2026-01-04T07:00:00Z"}]""")
        // This one registration answers both the per-item read post and the read-all post asserted
        // below.
        Ems.on("POST /api/me/notifications", "{}")
        val dibuka = mutableListOf<String>()
        rule.setContent { MyApplicationTheme { PemberitahuanScreen(onBack = {}, onBukaAnalisis = { dibuka += it }) } }

        tunggu("3 belum dibaca")
        // Kode gardu yang tidak ada di daftar: hanya ditandai dibaca.
        klik("Gardu di luar daftar")
        tunggu("2 belum dibaca")
        assertNotNull(Ems.permintaan("POST /api/me/notifications/n2/read"))
        // Nothing is opened for a code that is missing from the list.
        assertEquals(emptyList<String>(), dibuka)

        klik("Beban lebih GD01")
        tunggu("1 belum dibaca")
        assertEquals(listOf("GD01"), dibuka)

        klik("Baca semua")
        tunggu("Semua sudah dibaca")
        assertNotNull(Ems.permintaan("POST /api/me/notifications/read-all"))
    }
}
