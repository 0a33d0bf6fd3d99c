/*
 * Robolectric Compose tests for the team review list (TimScreen) and the single-measurement review
 * (TinjauDetailScreen). Each test logs in with one permission through Ems and registers JSON
 * replies before setting content. It then waits for text to appear and checks the rendered
 * summaries, the toast, or the request body the screen sent. The list tests drive the screen
 * through the canTinjau flag and the onTinjau callback. The detail tests share the detail() setup
 * and observe the back callback through the kembali field.
 */
package com.example.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.Ems
import com.example.ui.screens.TimScreen
import com.example.ui.screens.TinjauDetailScreen
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// Layar tinggi: seluruh rincian tinjauan tersusun tanpa digulir.
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner::class)
class TimScreenTest {
    @OptIn(ExperimentalTestApi::class)
    // Efek berjalan di utas uji (utas utama Robolectric), seperti Dispatchers.Main di aplikasi: Toast butuh Looper.
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())

    @Before fun siapkan() { Ems.siapkan() }

    /**
     * Builds one measurement row whose code is "GT-" plus the id and whose status is "menunggu".
     * lain is pasted raw just before the closing brace, so it must start with a comma.
     */
    private fun baris(id: String, oleh: String, lain: String = "") =
        """{"id":"$id","transformer_code":"GT-$id","measured_by_name":"$oleh","validation_status":"menunggu"$lain}"""

    /**
     * Wraps rows into a page whose total equals the row count; two rows give "total":2.
     */
    private fun halaman(vararg b: String) = """{"data":[${b.joinToString(",")}],"total":${b.size}}"""

    /**
     * Polls for up to 5000 ms until some node in the unmerged tree has exactly this text, because
     * rows arrive after an asynchronous load; it fails with a timeout otherwise.
     */
    private fun tampak(teks: String) = compose.waitUntil(5000) {
        compose.onAllNodesWithText(teks, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tim(canTinjau: Boolean, onTinjau: (String) -> Unit = {}) =
        compose.setContent { MyApplicationTheme { TimScreen(canTinjau, onTinjau) } }

    /**
     * With a loading of 80.5 and an unbalance of 12.3, one flag and 1 of 4 readings odd, the row
     * shows all three summaries and no bulk-accept button.
     */
    @Test fun antreanMenampilkanBarisDanMembukaTinjauan() {
        Ems.masuk("measurement.validate")
        Ems.on("GET /api/measurements", halaman(baris("m1", "Andi",
            ""","loading_pct":80.5,"unbalance_pct":12.3,"bacaan_janggal":1,"jumlah_bacaan":4,"quality_flags":[{"message":"Arus N tinggi"}]""")))
        var dibuka = ""
        tim(true) { dibuka = it }
        tampak("GT-m1")
        compose.onNodeWithText("Beban 80.5% · Tidak seimbang 12.3%").assertExists()
        compose.onNodeWithText("1 tanda mutu: Arus N tinggi").assertExists()
        compose.onNodeWithText("1 dari 4 bacaan janggal").assertExists()
        compose.onNodeWithText("Terima semua valid", substring = true).assertDoesNotExist()
        // Clicking the code must hand the row id, not the code, to onTinjau.
        compose.onNodeWithText("GT-m1").performClick()
        assertEquals("m1", dibuka)
    }

    /**
     * m2, measured by "budi santoso", and m3, with two odd readings, are expected to be left out,
     * so the bulk count is 1 and only m1 is sent.
     */
    @Test fun terimaSemuaValidTanpaMilikSendiri() {
        Ems.masuk("measurement.validate")
        Ems.on("GET /api/measurements", halaman(baris("m1", "Andi"), baris("m2", "budi santoso"),
            baris("m3", "Sari", ""","bacaan_janggal":2""")))
        // The reply's counts 1 and 0 are what the toast text below repeats.
        Ems.on("POST /api/measurements/validate-bulk", """{"divalidasi":1,"dilewati":0}""")
        tim(true)
        tampak("Terima semua valid (1)")
        compose.onNodeWithText("Terima semua valid (1)").performClick()
        // Second click confirms the bulk action in the prompt opened by the first.
        compose.onNodeWithText("Terima").performClick()
        compose.waitUntil(5000) { ShadowToast.getTextOfLatestToast() == "1 diterima, 0 dilewati server." }
        val isi = Ems.permintaan("POST /api/measurements/validate-bulk")!!.body.readUtf8()
        assertTrue(isi, isi.contains("\"ids\":[\"m1\"]"))
    }

    /**
     * Without review rights, only per-officer counts from status_tinjau are shown: Andi has one
     * "divalidasi" and one "ditolak", and Sari has one row with no decision.
     */
    @Test fun kinerjaPerPetugasSajaUntukPembacaLaporan() {
        Ems.masuk("reports.read")
        Ems.on("GET /api/measurements", halaman(baris("m1", "Sari"),
            baris("m2", "Andi", ""","status_tinjau":"divalidasi""""),
            baris("m3", "Andi", ""","status_tinjau":"ditolak"""")))
        tim(false)
        tampak("PER PETUGAS · 30 HARI")
        compose.onNodeWithText("1 diterima · 1 ditolak · 0 belum diputus").assertExists()
        compose.onNodeWithText("0 diterima · 0 ditolak · 1 belum diputus").assertExists()
        compose.onNodeWithText("Antrean", substring = true).assertDoesNotExist()
        // The list request must carry a date_from filter, matching the 30-day heading.
        assertTrue(Ems.permintaan("GET /api/measurements")!!.path!!.contains("date_from="))
    }

    /**
     * Set only by the detail screen's back callback. JUnit builds a new instance per test, so it
     * starts false each time.
     */
    private var kembali = false

    /**
     * Stubs m1 with one photo in slot j0_v1 and one read in slot pkI1 (131.0 from "yolo"), with
     * lain appended. It opens the detail and waits for the "Jurusan 1 · Tegangan 1" text before
     * the caller acts.
     */
    private fun detail(lain: String = "") {
        Ems.masuk("measurement.validate")
        Ems.on("GET /api/measurements/m1", """{"id":"m1","transformer_code":"GT-m1","measured_by_name":"Andi",
            "i_r":120.5,"validation_status":"menunggu","photos":[{"id":"f1","file_path":"/uploads/a.jpg","field_slot":"j0_v1"}],
            "reads":[{"id":"r1","field_slot":"pkI1","chosen_value":131.0,"source":"yolo"}]$lain}""")
        compose.setContent { MyApplicationTheme { TinjauDetailScreen("m1", true) { kembali = true } } }
        tampak("Jurusan 1 · Tegangan 1")
    }

    @Test fun detailDiterima() {
        Ems.on("POST /api/measurements/m1/validate", "{}")
        detail()
        compose.onNodeWithText("Arus puncak 1").assertExists()
        // The read value 131.0 is expected without its ".0".
        compose.onNodeWithText("131 · yolo").assertExists()
        compose.onNodeWithText("Terima", useUnmergedTree = true).performClick()
        // Choosing "Terima" on an unflagged measurement enables the button with no note; success
        // must both call back and toast "Diterima.".
        compose.onNodeWithTag("btn_putuskan").assertIsEnabled().performClick()
        compose.waitUntil(5000) { kembali }
        assertEquals("Diterima.", ShadowToast.getTextOfLatestToast())
        assertTrue(Ems.permintaan("POST /api/measurements/m1/validate")!!.body.readUtf8().contains("divalidasi"))
    }

    /**
     * Choosing "Tolak" keeps the button disabled until a note is typed, and the sent body must
     * hold both the decision and the note.
     */
    @Test fun tolakButuhCatatan() {
        Ems.on("POST /api/measurements/m1/validate", "{}")
        detail()
        compose.onNodeWithText("Tolak", useUnmergedTree = true).performClick()
        compose.onNodeWithTag("btn_putuskan").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Foto buram")
        compose.onNodeWithTag("btn_putuskan").assertIsEnabled().performClick()
        compose.waitUntil(5000) { kembali }
        val isi = Ems.permintaan("POST /api/measurements/m1/validate")!!.body.readUtf8()
        assertTrue(isi, isi.contains("ditolak") && isi.contains("Foto buram"))
    }

    @Test fun penolakanEmsDitampilkan() {
        // A 409 with an error message must be shown on screen while the screen stays open.
        Ems.on("POST /api/measurements/m1/validate", """{"error":"Pengukuran sudah diputus."}""", 409)
        detail(""","quality_flags":[{"message":"Tegangan janggal"}]""")
        compose.onNodeWithText("Terima", useUnmergedTree = true).performClick()
        // Bertanda: menerima pun butuh catatan.
        compose.onNodeWithTag("btn_putuskan").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Sudah dicek")
        compose.onNodeWithTag("btn_putuskan").performClick()
        tampak("Pengukuran sudah diputus.")
        assertFalse(kembali)
    }
}
