/*
 * Drives the five-step measurement wizard InputUkurWizardScreen through the fake server Ems and
 * the fake camera KameraUji. It checks the JSON body posted to the measurement route, when
 * MeasurementDraft keeps or drops the draft, what lands in SyncQueue when the network drops or an
 * office reading is still pending, number reading from a photo, and that a photo taken survives
 * state restoration. Most tests start from a saved draft at a chosen step instead of clicking
 * through every step.
 */
package com.example.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import com.example.Ems
import com.example.KameraUji
import com.example.data.GarduRepository
import com.example.data.MeasurementDraft
import com.example.data.PendingOp
import com.example.data.PhotoStore
import com.example.data.SyncQueue
import com.example.data.api.EmsKemampuanBaca
import com.example.model.JurusanReading
import com.example.ocr.KemampuanBaca
import com.example.model.Substation
import com.example.model.SubstationStatus
import com.example.ui.screens.InputUkurWizardScreen
import com.example.ui.theme.MyApplicationTheme
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InputUkurWizardTest {
    @get:Rule val rule = createComposeRule()
    /**
     * The code matches the single cached substation t1, whose id appears in the send route kirim.
     */
    private val kode = "GD-01"
    private val kirim = "POST /api/transformers/t1/measurements"
    /**
     * The keys of the four K3 checklist items; a draft with all four counts as every item met.
     */
    private val semuaK3 = listOf("apd", "area", "alat", "jarak")

    /**
     * A new fake camera is made per test. The tests read how often it was opened (dibuka), and can
     * hold its result (tahan) until kembali delivers it.
     */
    private lateinit var kamera: KameraUji

    @Before fun siapkan() {
        val app = Ems.siapkan()
        kamera = KameraUji(app)
        // Posisi petugas tersedia sejak wizard dibuka.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The officer's position is -6.2, 106.8. It is shown as "-6.200000, 106.800000" and sent
        // as lat.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.2; longitude = 106.8; accuracy = 4f; time = System.currentTimeMillis() },
        )
        GarduRepository._substations.value = listOf(
            Substation("t1", kode, "Gardu Melati", "Jl. Melati", 0.0, 100.0, feedersCount = 2, loadPercentage = 0.0,
                status = SubstationStatus.NORMAL, rCurrent = 0.0, sCurrent = 0.0, tCurrent = 0.0, nCurrent = 0.0,
                imbalancePct = 0.0, lastMeasured = ""),
        )
        // The default reply is a success whose unbalance shows as "12.5% · Cukup" on the result
        // screen.
        Ems.on(kirim, """{"id":"m1","unbalance":{"unbalance_pct":12.5,"category":"Cukup"}}""")
    }

    /**
     * With k = null the wizard starts at gardu selection. pasang lets one test mount the content
     * through StateRestorationTester instead of rule.setContent.
     */
    private fun buka(
        k: String? = kode, onBatal: () -> Unit = {}, onSelesai: () -> Unit = {},
        pasang: (@Composable () -> Unit) -> Unit = { rule.setContent(it) },
    ) =
        pasang {
            // The fake camera is provided as the activity result registry owner, so the wizard's
            // launches reach it.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides kamera) { MyApplicationTheme { InputUkurWizardScreen(k, onBatal, onSelesai) } }
        }
    /**
     * performScrollTo throws for nodes outside a scrollable container, so that attempt is wrapped
     * in runCatching and the click still happens.
     */
    private fun klik(teks: String) = rule.onNodeWithText(teks).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Fields are found by test tag: "iR" for the main R current, "j0_iR" for jurusan index 0.
     */
    private fun isi(slot: String, v: String) = rule.onNodeWithTag(slot).performScrollTo().performTextInput(v)
    private fun tunggu(teks: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(teks, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Parses the recorded send body, and fails if nothing was sent.
     */
    private fun badan() = JSONObject(Ems.permintaan(kirim)!!.body.readUtf8())

    /** Draf langkah 5 yang siap dikirim. */
    private fun draf(k3: List<String> = semuaK3, step: Int = 5, vararg jurusan: JurusanReading) = MeasurementDraft.save(
        MeasurementDraft.Draft(kode, "Siang (LWBP)", "Cerah", k3, iR = "100", iS = "90", iT = "110", sopConfirmed = true,
            jurusan = jurusan.toList(), step = step),
    )

    @Test fun laporanLengkapTerkirimKeEms() {
        var selesai = false
        buka(k = null, onSelesai = { selesai = true })
        // With no preset gardu, the officer first taps its code.
        klik(kode)
        listOf("APD lengkap", "Area gardu aman", "Alat ukur layak", "Jarak aman bagian bertegangan").forEach(::klik)
        klik("Saya mengikuti SOP pengukuran gardu")
        klik("Lanjut")
        tunggu("-6.200000, 106.800000")
        klik("Lanjut")
        isi("iR", "100"); isi("iS", "90")
        // Garis ketidakseimbangan baru tampil setelah R, S dan T terisi.
        rule.onNodeWithText("Ketidakseimbangan", substring = true).assertDoesNotExist()
        isi("iT", "110"); isi("iN", "5"); isi("vR", "231")
        // The mean of 100, 90 and 110 is 100, with absolute deviations 0, 10 and 10. Their
        // average, 20 / 3 ≈ 6.7% of the mean, is shown with a decimal comma.
        tunggu("Ketidakseimbangan 6,7% · Baik")
        klik("Lanjut")
        isi("j0_iR", "50"); isi("j0_iS", "45"); isi("j0_iT", "55"); isi("j0_nhR", "100")
        klik("Lanjut")
        isi("catatan", "Pintu berkarat")
        klik("Kirim laporan")
        tunggu("Laporan $kode diterima EMS.")
        tunggu("12.5% · Cukup")
        val b = badan()
        assertEquals("Siang (LWBP)", b.getString("load_condition"))
        assertEquals(100.0, b.getDouble("i_r"), 0.0)
        assertEquals(5.0, b.getDouble("i_n"), 0.0)
        assertEquals(231.0, b.getDouble("v_r"), 0.0)
        // V_S was never typed, yet 220.0 is expected in the body.
        assertEquals(220.0, b.getDouble("v_s"), 0.0)
        assertEquals(-6.2, b.getDouble("lat"), 1e-9)
        // The notes join weather, the typed note and the K3 status with " • ".
        assertEquals("Cuaca: Cerah • Pintu berkarat • K3: seluruh butir terpenuhi", b.getString("notes"))
        val jurusan = b.getJSONArray("jurusan")
        // Only jurusan A is sent, with its fuse rating nh_fuse_r as an integer.
        assertEquals(1, jurusan.length())
        assertEquals("A", jurusan.getJSONObject(0).getString("jurusan"))
        assertEquals(55.0, jurusan.getJSONObject(0).getDouble("i_t"), 0.0)
        assertEquals(100, jurusan.getJSONObject(0).getInt("nh_fuse_r"))
        // A successful send removes the draft.
        assertNull(MeasurementDraft.load(kode))
        klik("Selesai")
        assertTrue(selesai)
    }

    @Test fun tanpaJaringanMasukAntrean() {
        // The connection drops before any response, so the report is queued once and the draft is
        // removed.
        Ems.on(kirim) { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        draf()
        buka()
        klik("Kirim laporan")
        tunggu("Tersimpan di antrean")
        assertEquals(1, SyncQueue.snapshot().count { it.kind == PendingOp.KIND_MEASUREMENT && it.code == kode })
        assertNull(MeasurementDraft.load(kode))
    }

    @Test fun ditolakDrafTetapAda() {
        // A 422 rejection shows the EMS message, keeps the draft with its values, and queues
        // nothing.
        Ems.on(kirim, """{"error":"Arus R tidak wajar"}""", 422)
        draf()
        buka()
        klik("Kirim laporan")
        tunggu("Ditolak EMS")
        tunggu("Arus R tidak wajar")
        assertEquals("100", MeasurementDraft.load(kode)?.iR)
        assertTrue(SyncQueue.snapshot().isEmpty())
    }

    @Test fun drafDilanjutkanDiLangkahnyaDanBatalMenyimpan() {
        // A draft saved at step 3 reopens on that step with its values.
        draf(step = 3)
        var batal = false
        buka(onBatal = { batal = true })
        rule.onNodeWithText("Langkah 3 dari 5", substring = true).assertExists()
        rule.onNodeWithText("100").assertExists()
        // Tanda wajib hanya pada yang diperiksa (R, S, T); empat kolom arus cukup lebar untuk angkanya.
        assertEquals(listOf(1, 1, 1, 0), listOf("R *", "S *", "T *", "N *").map { rule.onAllNodesWithText(it).fetchSemanticsNodes().size })
        rule.onNodeWithTag("iN").assertWidthIsAtLeast(100.dp)
        isi("iN", "4")
        // Typed values are written back to the draft, which happens asynchronously, so the test
        // waits for it.
        rule.waitUntil(5000) { MeasurementDraft.load(kode)?.iN == "4" }
        klik("Batal")
        assertTrue(batal)
        // Cancelling keeps the draft at the step it was on.
        assertEquals(3, MeasurementDraft.load(kode)?.step)
    }

    @Test fun jurusanMemakaiTeganganUtama() {
        // Jurusan B is empty and only A is sent. A still sends v_r = 0 with pakai_tegangan_utama
        // true, even though 230 was typed.
        draf(step = 4, jurusan = arrayOf(JurusanReading("A", iR = "40", iS = "40", iT = "40", vR = "230"), JurusanReading("B")))
        buka()
        rule.onAllNodesWithText("Pakai tegangan jurusan utama")[0].performClick()
        tunggu(JurusanReading.CATATAN_TEGANGAN_UTAMA)
        klik("Lanjut")
        klik("Kirim laporan")
        tunggu("diterima EMS")
        val j = badan().getJSONArray("jurusan")
        assertEquals(1, j.length())
        assertTrue(j.getJSONObject(0).getBoolean("pakai_tegangan_utama"))
        assertEquals(0.0, j.getJSONObject(0).getDouble("v_r"), 0.0)
    }

    @Test fun bacaanKantorYangTertundaMenahanLaporan() {
        // read-number fails with 503, while a reading for slot iR is already queued. The draft has
        // no iR value.
        Ems.on("POST /api/read-number", "{}", 503)
        val foto = PhotoStore.newCaptureFile(RuntimeEnvironment.getApplication()).apply { writeBytes(byteArrayOf(1)) }
        GarduRepository.antrekanBacaan(
            GarduRepository.BacaanTertunda("t1", kode, foto.path, "arus_a", "Arus R", "A", null, null, null, "iR", PhotoStore.isoNow(), null, null),
        )
        MeasurementDraft.save(MeasurementDraft.Draft(kode, "Siang (LWBP)", "Cerah", semuaK3, iS = "90", iT = "110", sopConfirmed = true, step = 3))
        KemampuanBaca.simpan(EmsKemampuanBaca(aktif = true))
        buka()
        // The iR field shows that its photo is waiting to be read by the office.
        rule.onNodeWithContentDescription("Sudah difoto, menunggu dibaca kantor").assertExists()
        klik("Lanjut")
        klik("Lanjut")
        tunggu("Menunggu dibaca kantor: Arus R")
        klik("Kirim laporan")
        tunggu("Tersimpan di antrean")
        // The queued measurement keeps a placeholders map from slot iR to iR. The send route is
        // never called, and the reading op stays queued next to it.
        val op = SyncQueue.snapshot().single { it.kind == PendingOp.KIND_MEASUREMENT }
        assertEquals(mapOf("iR" to "iR"), JSONObject(op.payload).getJSONObject("placeholders").let { p -> p.keys().asSequence().associateWith { p.getString(it) } })
        assertNull(Ems.permintaan(kirim))
        assertNotNull(SyncQueue.snapshot().singleOrNull { it.kind == PendingOp.KIND_READING })
    }

    @Test fun butirK3TakDicentangMasukCatatan() {
        // Only apd and alat are ticked, so the notes name the two missing items by their labels.
        draf(k3 = listOf("apd", "alat"))
        buka()
        klik("Kirim laporan")
        tunggu("diterima EMS")
        val b = badan()
        assertEquals("Cuaca: Cerah • K3 belum terpenuhi: Area gardu aman; Jarak aman bagian bertegangan", b.getString("notes"))
        // Draf langkah 5 tidak pernah melewati langkah 2: posisi tetap dibaca saat wizard dibuka.
        assertEquals(-6.2, b.getDouble("lat"), 1e-9)
    }

    @Test fun fotoAngkaDibacaEmsUntukGardunya() {
        KemampuanBaca.simpan(EmsKemampuanBaca(aktif = true))
        // The number-reading service answers "128", which is then written into the iN field.
        Ems.on("POST /api/read-number", """{"id":"b1","mesin":"daring","angka":[{"teks":"128","skor":0.9}]}""")
        draf(step = 3)
        buka()
        // The photo button is picked from inside the iN field, so the reading fills that field.
        rule.onNode(hasContentDescription("Potret angka dari layar alat ukur") and hasAnyAncestor(hasTestTag("iN"))).performClick()
        tunggu("Pakai angka ini")
        klik("Pakai angka ini")
        rule.waitUntil(5000) { MeasurementDraft.load(kode)?.iN == "128" }
        val kiriman = Ems.permintaan("POST /api/read-number")!!.body.readUtf8()
        // In the multipart body, the transformer_id value is the line after the blank line that
        // follows its header; it must be t1.
        assertEquals("t1", kiriman.substringAfter("name=\"transformer_id\"").substringAfter("\r\n\r\n").substringBefore("\r\n"))
        assertEquals(1, kamera.dibuka)
    }

    @Test fun fotoBuktiMasukWalauLayarDibuatUlangSelamaKameraTerbuka() {
        draf()
        val pemulih = StateRestorationTester(rule)
        buka { pemulih.setContent(it) }
        // The camera result is held, so the screen can be rebuilt while the camera is still open.
        kamera.tahan = true
        rule.onNodeWithText("Ambil foto", substring = true).performScrollTo().performClick()
        rule.waitUntil(5000) { kamera.dibuka == 1 }
        // Recreates the composition from saved state before the result arrives.
        pemulih.emulateSavedInstanceStateRestore()
        kamera.kembali()
        // The photo's delete button shows that the result reached the rebuilt screen.
        rule.waitUntil(5000) { rule.onAllNodes(hasContentDescription("Hapus foto")).fetchSemanticsNodes().isNotEmpty() }
    }
}
