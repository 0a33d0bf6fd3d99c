/*
 * Tests the gardu detail screen AnalisisScreen. Data comes from four EMS routes keyed by the
 * cached gardu id "id-GD-A": detail, measurements, recommendation and photos. The tests check the
 * formatted texts, the photo preview, the optional "Ukur gardu ini" action, and that cached gardu
 * values still show when EMS returns an error.
 */
package com.example.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.Ems
import com.example.data.GarduRepository
import com.example.model.SubstationStatus
import com.example.ui.GarduListScreenTest.Companion.gardu
import com.example.ui.screens.AnalisisScreen
import com.example.ui.theme.MyApplicationTheme
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AnalisisScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Holds the code that onUkur received, so the test can check which gardu the button targets.
     */
    private var diukur: String? = null

    @Before fun siapkan() {
        Ems.siapkan()
        // The cached list holds a single gardu whose companion-built id "id-GD-A" matches the
        // routes below. Its name, address "Jl. Cibabat" and 50% load are what the error test
        // expects to see.
        GarduRepository._substations.value = listOf(gardu("GD-A", "Cibabat", SubstationStatus.OVERLOAD, 5, -6.9, 107.6))
    }

    /**
     * onUkur is nullable; passing null is how a test hides the measure button.
     */
    private fun tampil(onUkur: ((String) -> Unit)?) =
        rule.setContent { MyApplicationTheme { AnalisisScreen(kode = "GD-A", onBack = {}, onUkur = onUkur) } }

    /**
     * Polls for up to 5 s for any node containing the text, since loading is asynchronous.
     */
    private fun tunggu(teks: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(teks, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun memuatDetailPengukuranRekomendasiDanFoto() {
        // The EMS detail overrides the cached unit and capacity, which appear as "ULP Cimahi" and
        // "200.0 kVA".
        Ems.on("GET /api/transformers/id-GD-A", """{"id":"id-GD-A","code":"GD-A","name":"Gardu Cibabat","capacity_kva":200,
            "unit_name":"ULP Cimahi","feeder_name":"Penyulang Cibabat","status":"OVERLOAD"}""")
        Ems.on("GET /api/transformers/id-GD-A/measurements", """[{"id":"m1","measured_at":"2024-05-01T08:00:00Z",
            "i_r":214,"i_s":172,"i_t":138,"i_n":66,"v_r":228,"v_s":230,"v_t":226,"loading_pct":104.2,"unbalance_pct":26.1,
            "jurusan":[{"jurusan":"A","i_r":61,"i_s":48,"i_t":37,"i_n":19,"unbalance_pct":18.5}],
            "thd_i_avg_pct":12.5,"thd_v_max_pct":3.1,"harmonisa_category":"Sedang"}]""")
        Ems.on("GET /api/transformers/id-GD-A/recommendation", """{"candidate_count":3,"recommendation":{
            "summary":"Pindahkan 1 pelanggan dari fase R ke fase T","before":{"unbalance_pct":26.1},"projected":{"unbalance_pct":8.2},
            "moves":[{"candidate":{"idpel":"5310001","name":"Kokom"},"from_phase":"R","to_phase":"T","est_current_a":15.2}],
            "caveats":["Ukur ulang sebelum eksekusi."]}}""")
        Ems.on("GET /api/transformers/id-GD-A/photos", """[{"id":"f1","file_path":"/uploads/f1.jpg","created_at":"2024-05-01T08:00:00Z"}]""")
        tampil { diukur = it }
        // The move line combines the candidate's name, its idpel and est_current_a, giving "Kokom
        // (5310001) · 15.2 A".
        tunggu("Kokom (5310001) · 15.2 A")
        // Foto dimuat paling akhir, sesudah rekomendasi.
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("Foto gardu").fetchSemanticsNodes().isNotEmpty() }
        // Values are shown with one decimal and phases joined by " / ". An unbalance of 26.1% is
        // labelled Buruk, each jurusan line ends with its own unbalance, THD shows the average and
        // maximum, and each caveat gets a bullet.
        listOf("ULP Cimahi", "200.0 kVA", "104.2%", "26.1% · Buruk", "214.0 / 172.0 / 138.0 / 66.0 A", "228.0 / 230.0 / 226.0 V",
            "61.0 / 48.0 / 37.0 / 19.0 A · 18.5%", "12.5% / 3.1%", "Pindahkan 1 pelanggan dari fase R ke fase T", "8.2%",
            "• Ukur ulang sebelum eksekusi.").forEach { rule.onNodeWithText(it).assertExists() }
        // Tapping the photo opens a preview titled with the gardu code. The preview is closed
        // before the measure button is tapped.
        rule.onNodeWithContentDescription("Foto gardu").performClick()
        rule.onNodeWithText("Foto gardu GD-A").assertExists()
        rule.onNodeWithContentDescription("Tutup pratinjau").performClick()
        rule.onNodeWithText("Ukur gardu ini").performClick()
        assertEquals("GD-A", diukur)
    }

    /**
     * Without onUkur the route action still shows, but the measure button does not.
     */
    @Test fun tanpaOnUkurTakAdaTombolUkur() {
        tampil(null)
        rule.onNodeWithText("Rute").assertExists()
        rule.onNodeWithText("Ukur gardu ini").assertDoesNotExist()
    }

    @Test fun galatEmsTampilDataCadanganTetapAda() {
        // A 503 with an error body shows the EMS message. The cached name, address and 50.0% load
        // remain, and the recommendation area shows its empty text.
        Ems.on("GET /api/transformers/id-GD-A", """{"error":"EMS sedang pemeliharaan"}""", 503)
        tampil(null)
        tunggu("EMS sedang pemeliharaan")
        rule.onNodeWithText("Cibabat").assertExists()
        rule.onNodeWithText("Jl. Cibabat").assertExists()
        rule.onNodeWithText("50.0%").assertExists()
        rule.onNodeWithText("Belum ada rekomendasi untuk gardu ini.").assertExists()
    }
}
