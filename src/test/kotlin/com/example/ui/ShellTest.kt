/*
 * Whole-app tests through MainActivity cover login, permission-dependent tabs, badges, the bell,
 * back handling, logout and background sync tied to the lifecycle. Ems is prepared by the order-0
 * rule before the order-1 rule launches the activity, so the app starts against a freshly reset
 * server. Each test logs in with masuk, which registers a login route accepting only "rahasia" and
 * returning the given permissions. Seeded drafts, queue ops and server answers drive the badge
 * counts, and each wait polls the semantics tree.
 */
package com.example.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.example.Ems
import com.example.MainActivity
import com.example.data.BackgroundSync
import com.example.data.GarduRepository
import com.example.data.MeasurementDraft
import com.example.data.PendingOp
import com.example.data.SyncQueue
import com.example.data.api.EmsSession
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Aplikasi utuh lewat MainActivity: login, tab, lencana, pemberitahuan, kembali, keluar, sinkron latar. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Order 0 makes this run before the activity launch in the order-1 rule.
     */
    @get:Rule(order = 0) val siap = object : ExternalResource() { override fun before() { Ems.siapkan() } }
    // Efek layar berjalan di utas utama uji (Toast butuh Looper).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * Polls for up to 10 s for a substring match anywhere in the unmerged tree and fails by
     * timeout.
     */
    private fun ada(teks: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(teks, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Lencana [angka] di tab [tag] (teks lencana tidak ikut tergabung ke teks tab). */
    private fun lencana(tag: String, angka: String) = compose.waitUntil(10_000) {
        // An exact match keeps "1" from matching "10", and the tagged ancestor restricts the match
        // to that tab.
        compose.onAllNodes(hasText(angka) and hasAnyAncestor(hasTestTag(tag)), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Any body without "rahasia" in quotes gets a 401. For example, masuk("wo.execute",
     * "measurement.validate") returns permissions ["wo.execute","measurement.validate"].
     */
    private fun masuk(vararg izin: String, sandi: String = "rahasia") {
        Ems.on("POST /api/auth/login") { r ->
            if ("\"rahasia\"" in r.body.readUtf8()) Ems.json("""{"access_token":"a1","refresh_token":"r1","expires_in":300,
                "user":{"id":"u1","username":"budi","name":"Budi Santoso","role":"petugas"},
                "permissions":[${izin.joinToString(",") { "\"$it\"" }}]}""")
            else Ems.json("""{"error":"salah"}""", 401)
        }
        // The fields are cleared first because a second login attempt finds the earlier text still
        // in them.
        compose.onNodeWithTag("masuk_pengguna").performTextClearance()
        compose.onNodeWithTag("masuk_pengguna").performTextInput("budi")
        compose.onNodeWithTag("masuk_sandi").performTextClearance()
        compose.onNodeWithTag("masuk_sandi").performTextInput(sandi)
        compose.onNodeWithTag("btn_masuk").performClick()
    }

    /**
     * A wrong password shows its message. A login with only measurement.validate shows tab_tim and
     * the bell but no tab_ukur.
     */
    @Test fun mulaiDiLoginSandiSalahLaluMasukKeBerandaVarian() {
        compose.onNodeWithText("Masuk dengan akun EMS").assertExists()
        masuk("measurement.validate", sandi = "keliru")
        ada("Nama pengguna atau kata sandi salah.")
        masuk("measurement.validate")
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("tab_tim").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("btn_notif").assertExists()
        assertTrue(compose.onAllNodesWithTag("tab_ukur").fetchSemanticsNodes().isEmpty())
        ada("Beranda")
    }

    @Test fun tiapTabMembukaLayarnyaDanLencanaMenghitung() {
        // Satu pengukuran ditolak (ukur ulang) yang juga masih di antrean tinjau, satu draf, satu laporan menunggu kirim.
        Ems.on("GET /api/measurements", """{"data":[{"id":"m9","transformer_code":"G1","validation_status":"ditolak",
            "measured_by_name":"Sari","measured_at":"2026-01-01T08:00:00Z"}],"total":1}""")
        // The 503 keeps the queued report from being sent, so it stays in the count.
        Ems.on("POST /api/transformers", "{}", 503)
        MeasurementDraft.save(MeasurementDraft.Draft(garduCode = "G2", session = "Siang", weather = "Cerah", iR = "10"))
        // The owner matches the user id u1 that the login route returns.
        SyncQueue.add(PendingOp("op1", PendingOp.KIND_MEASUREMENT, "G3",
            """{"transformerId":"t3","garduCode":"G3","request":{"idempotency_key":"k1"}}""", 1L, owner = "u1"))
        masuk("wo.execute", "measurement.validate")
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("tab_tim").fetchSemanticsNodes().isNotEmpty() }
        lencana("tab_tim", "1")
        // Three: the rejected measurement, the draft and the queued report.
        lencana("tab_ukur", "3")
        compose.onNodeWithTag("tab_gardu").performClick(); ada("Daftar Gardu")
        compose.onNodeWithTag("tab_ukur").performClick(); ada("Cari kode atau nama gardu")
        compose.onNodeWithTag("tab_tim").performClick(); ada("Antrean (1)")
        compose.onNodeWithTag("tab_akun").performClick(); ada("Keluar Akun")
        // Masih ada kiriman menunggu: keluar ditanya dulu, lalu dikonfirmasi.
        compose.onNodeWithTag("btn_keluar").performScrollTo().performClick()
        compose.onNodeWithTag("btn_keluar").performScrollTo().performClick()
        ada("Masuk dengan akun EMS")
        // Confirming the logout clears the session.
        assertFalse(EmsSession.isLoggedIn)
    }

    /**
     * The bell opens the notifications and the first back returns home. The next back only shows a
     * toast and keeps the activity, and the back after that finishes it.
     */
    @Test fun pemberitahuanDariLoncengDanKembaliDuaKaliMenutup() {
        masuk("wo.execute")
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("btn_notif").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("btn_notif").performClick()
        ada("Pemberitahuan")
        // The dispatcher must be used on the main thread.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("btn_notif").fetchSemanticsNodes().isNotEmpty() }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast())
        assertFalse(compose.activity.isFinishing)
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(compose.activity.isFinishing)
    }

    @Test fun sinkronLatarBerjalanSaatAktifDanBerhentiSaatJeda() {
        masuk("wo.approve")
        Ems.tunggu(10_000) { GarduRepository.isLoggedIn.value }
        val skenario = compose.activityRule.scenario
        // Stepping through STARTED to RESUMED makes the activity resume.
        skenario.moveToState(Lifecycle.State.STARTED)
        skenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(BackgroundSync.isRunning())
        // A shorter interval lets a refresh happen within the wait.
        BackgroundSync.setRefreshInterval(50)
        // Counting requests before the wait means only new dashboard requests prove the sync ran.
        val awal = Ems.diterima.count { it.path == "/api/dashboard/executive" }
        Ems.tunggu(40_000) { Ems.diterima.count { it.path == "/api/dashboard/executive" } > awal }
        // Moving back to STARTED pauses the activity, which must stop the sync.
        skenario.moveToState(Lifecycle.State.STARTED)
        assertFalse(BackgroundSync.isRunning())
    }
}
