/*
 * Robolectric Compose tests for UkurScreen, the measuring start page. Before each test Ems is
 * reset and GarduRepository's substation state is filled with two substations, last measured 10
 * days and 1 day ago. Tests seed a saved draft, a queued send, a prior history list or a stubbed
 * history reply. They then check search and selection, draft resume, re-measure offers, the
 * pending-send card and the history's loading, empty, failed and stale states. The onKode and
 * onKiriman callbacks are recorded in fields for the asserts.
 */
package com.example.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.Ems
import com.example.data.GarduRepository
import com.example.data.MeasurementDraft
import com.example.data.PendingOp
import com.example.data.SyncQueue
import com.example.data.api.EmsPengukuranSaya
import com.example.model.Substation
import com.example.model.SubstationStatus
import com.example.ui.screens.UkurScreen
import com.example.ui.theme.MyApplicationTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class UkurScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Code passed to onKode; stays null until a substation, draft or re-measure entry is picked.
     */
    private var kode: String? = null
    private var kiriman = false

    @Before fun siapkan() {
        Ems.siapkan()
        GarduRepository._substations.value = listOf(
            gardu("1", "GD-001", "Pasar Baru", iso(10)),
            gardu("2", "GD-002", "Terminal", iso(1)),
        )
    }

    private fun tampil() = rule.setContent {
        MyApplicationTheme { UkurScreen(onKode = { kode = it }, onKiriman = { kiriman = true }) }
    }

    /**
     * Substring match in the unmerged tree, with a 25 s limit for the history load.
     */
    private fun tunggu(teks: String) = rule.waitUntil(25_000) {
        rule.onAllNodesWithText(teks, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Formats a UTC time of now minus the given days and one more hour. iso(10) is 241 hours ago,
     * shown as "diukur 10 hari lalu".
     */
    private fun iso(hariLalu: Int): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(System.currentTimeMillis() - hariLalu * 86_400_000L - 3_600_000L))

    /**
     * Only id, code, name and last-measured time vary; every current and the imbalance are zero,
     * load is 50 and status NORMAL.
     */
    private fun gardu(id: String, kode: String, nama: String, diukur: String) = Substation(
        id, kode, nama, "", 0.0, 100.0, loadPercentage = 50.0, status = SubstationStatus.NORMAL,
        rCurrent = 0.0, sCurrent = 0.0, tCurrent = 0.0, nCurrent = 0.0, imbalancePct = 0.0,
        lastMeasured = "", lastMeasuredAt = diukur,
    )

    /**
     * A null status becomes the JSON literal null, not a quoted string; ekstra is pasted raw and
     * must start with a comma.
     */
    private fun ukuran(id: String, kode: String, hariLalu: Int, status: String?, ekstra: String = "") =
        """{"id":"$id","transformer_code":"$kode","measured_at":"${iso(hariLalu)}","validation_status":${status?.let { "\"$it\"" }}$ekstra}"""

    private fun halaman(vararg isi: String) = """{"data":[${isi.joinToString(",")}],"total":${isi.size}}"""

    /**
     * No substation rows show before typing. Lowercase "pasar" must match "Pasar Baru" and hide
     * GD-002.
     */
    @Test fun cariLaluPilihGardu() {
        tampil()
        assertTrue(rule.onAllNodesWithTag("pilih_GD-001").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithTag("cari_gardu").performTextInput("pasar")
        rule.onNodeWithText("Pasar Baru · diukur 10 hari lalu").assertExists()
        assertTrue(rule.onAllNodesWithTag("pilih_GD-002").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithTag("pilih_GD-001").performClick()
        assertEquals("GD-001", kode)
    }

    @Test fun lanjutkanDraf() {
        // A draft for GD-002 at step 3 is listed under the unfinished-draft heading with the
        // substation's name from the repository.
        MeasurementDraft.save(MeasurementDraft.Draft("GD-002", "pagi", "cerah", iR = "120", step = 3))
        tampil()
        rule.onNodeWithText("DRAF BELUM SELESAI (1)").assertExists()
        rule.onNodeWithText("Terminal · Langkah 3 · disimpan", substring = true).assertExists()
        rule.onNodeWithTag("draf_GD-002").performClick()
        assertEquals("GD-002", kode)
    }

    /**
     * m1 was rejected 2 days ago but GD-001 was last measured 10 days ago, so it is offered again.
     * m2 was rejected 3 days ago, after which GD-002 was measured 1 day ago, so it is not.
     */
    @Test fun ukurUlangYangDitolak() {
        // GD-001 ditolak sesudah diukur terakhir; GD-002 sudah diukur lagi sesudah ditolak.
        Ems.on("GET /api/measurements", halaman(
            ukuran("m1", "GD-001", 2, "ditolak", ""","validation_note":"Foto buram","validated_by_name":"Sari""""),
            ukuran("m2", "GD-002", 3, "ditolak"),
        ))
        tampil()
        rule.waitUntil(5000) { rule.onAllNodesWithTag("ulang_GD-001").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Catatan validator: Foto buram").assertExists()
        rule.onNodeWithText("· ditolak oleh Sari", substring = true).assertExists()
        assertTrue(rule.onAllNodesWithTag("ulang_GD-002").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithTag("ulang_GD-001").performClick()
        assertEquals("GD-001", kode)
    }

    @Test fun bukaKiriman() {
        // One queued operation must yield the count 1 in the pending-send text.
        SyncQueue.add(PendingOp("op1", "measurement", "GD-001", "{}", System.currentTimeMillis()))
        tampil()
        rule.onNodeWithText("KIRIMAN DARI PONSEL INI").assertExists()
        rule.onNodeWithText("1 kiriman tersimpan di ponsel, belum sampai EMS").assertExists()
        rule.onNodeWithTag("buka_kiriman").performClick()
        assertTrue(kiriman)
    }

    @Test fun riwayatMemuatLaluBarisDenganStatus() {
        // The 1 s body delay keeps the loading text visible long enough to assert it before the
        // rows arrive.
        Ems.on("GET /api/measurements") {
            Ems.json(halaman(ukuran("m1", "GD-001", 1, "divalidasi"), ukuran("m2", "GD-002", 4, null)))
                .setBodyDelay(1, TimeUnit.SECONDS)
        }
        tampil()
        rule.onNodeWithText("Memuat riwayat…").assertExists()
        tunggu("Diterima")
        rule.onNodeWithText("RIWAYAT SAYA · 30 HARI (2)").assertExists()
        // The row with a null status is shown as awaiting review.
        rule.onNodeWithText("Menunggu tinjauan").assertExists()
        assertTrue(rule.onAllNodesWithText("Memuat riwayat…").fetchSemanticsNodes().isEmpty())
    }

    /**
     * No history reply is registered here; the screen must end on the empty-history text.
     */
    @Test fun riwayatKosong() {
        tampil()
        tunggu("Belum ada pengukuran Anda dalam 30 hari terakhir.")
    }

    /**
     * A 503 with no earlier list must show the needs-connection message.
     */
    @Test fun riwayatGagalTanpaMuatanLama() {
        Ems.on("GET /api/measurements", """{"error":"sibuk"}""", 503)
        tampil()
        tunggu("Riwayat belum bisa dimuat — butuh sambungan ke EMS.")
    }

    @Test fun riwayatLamaTetapTampilBilaPembaruanGagal() {
        // A list already held in the repository must stay visible with a note when the refresh
        // gets a 503.
        GarduRepository._pengukuranSaya.value = listOf(EmsPengukuranSaya("m9", transformer_code = "GD-009", validation_status = "divalidasi"))
        Ems.on("GET /api/measurements", """{"error":"sibuk"}""", 503)
        tampil()
        tunggu("Riwayat di atas dari muatan sebelumnya")
        rule.onNodeWithText("GD-009").assertExists()
    }
}
