/*
 * Robolectric tests that drive the measurement field, the substation map and the photo preview
 * against the fake Ems server, whose routes each test registers before composing. Each test first
 * resets Ems and builds a new KameraUji, then sets the reading capability through kemampuan, then
 * composes the UI through pasangKolom or setContent. It then finds nodes by text or content
 * description. The fields fotoSlot and nilai stand in for the parent form's saved photo paths and
 * field value, and the tests assert on them after each action.
 */
package com.example.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.Ems
import com.example.KameraUji
import com.example.data.PendingOp
import com.example.data.SyncQueue
import com.example.model.SubstationStatus
import com.example.ocr.KemampuanBaca
import com.example.ui.components.FotoTertunda
import com.example.ui.components.GarduMapView
import com.example.ui.components.KolomAngkaUkur
import com.example.ui.components.LayananFotoKolom
import com.example.ui.components.LocalFotoKolom
import com.example.ui.components.PratinjauFoto
import com.example.ui.components.TombolPratinjau
import com.example.ui.components.rememberPembacaAngka
import com.example.ui.theme.MyApplicationTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A fixed window size keeps layout, and the map's pixel projection, the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h900dp")
class KomponenTest {
    // Efek Compose dijalankan di utas utama uji (bukan di utas jaringan yang menjawab).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    /**
     * Read from the rule's activity on each access, so it can be used only once the rule has
     * launched the activity.
     */
    private val app get() = rule.activity.application

    /**
     * Creates the parent directories, writes a four-byte stub and returns the same file, so the
     * call can be used inline.
     */
    private fun jpeg(f: File) = f.apply { parentFile?.mkdirs(); writeBytes(byteArrayOf(-1, -40, -1, -39)) }

    /**
     * Matches by substring in the unmerged tree, so text inside merged nodes such as buttons, or
     * text joined with a unit, still counts. It returns a Boolean so it can be polled inside
     * waitUntil.
     */
    private fun ada(teks: String) =
        rule.onAllNodesWithText(teks, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Set in siapkan because it needs the application. pasangKolom provides it as the activity
     * result registry owner, so every camera launch goes to it, and the tests read its dibuka as
     * the number of times the camera opened.
     */
    private lateinit var kamera: KameraUji
    /**
     * Slot id mapped to file path, written and removed by the LayananFotoKolom callbacks; being a
     * state map, changes recompose the field.
     */
    private val fotoSlot = mutableStateMapOf<String, String>()
    /**
     * The field value is kept outside the composable so the tests can assert what "Pakai angka
     * ini" writes into it.
     */
    private val nilai = mutableStateOf("")

    /**
     * Runs before each test; a new KameraUji per test keeps camera counts from one test out of the
     * next.
     */
    @Before fun siapkan() {
        Ems.siapkan()
        kamera = KameraUji(app)
    }

    /**
     * Registers the capability route and then refreshes synchronously, so the capability is
     * already loaded when pasangKolom composes the field; it must be called before pasangKolom.
     */
    private fun kemampuan(json: String) {
        Ems.on("GET /api/read-number/capability", json)
        runBlocking { KemampuanBaca.segarkan() }
    }

    /**
     * Only latitude varies and longitude equals that of titikGardu, so the distance to the gardu
     * point comes from latitude alone, at roughly 111 km per degree.
     */
    private fun posisi(lat: Double) = shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
        LocationManager.GPS_PROVIDER,
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 106.8; accuracy = 5f; time = System.currentTimeMillis()
        },
    )

    /** Kolom seperti di formulir ukur: foto slot disimpan induk, bacaan tertunda dari antrean. */
    private fun pasangKolom(pasang: (@Composable () -> Unit) -> Unit = { rule.setContent(it) }) = pasang {
        // Collecting the queue count makes this block recompose whenever an op is added to or
        // removed from SyncQueue.
        val antre by SyncQueue.pendingCount.collectAsState()
        // Recomputed only when the count changes. It takes the first KIND_READING op and turns it
        // into a FotoTertunda with an empty path and a no-op callback, and it is null when there
        // is none. The failed-read test waits on this.
        val tertunda = remember(antre) {
            SyncQueue.snapshot().firstOrNull { it.kind == PendingOp.KIND_READING }?.let { FotoTertunda("", {}) }
        }
        // The providers send camera launches to kamera and photo storage to fotoSlot, and fix the
        // gardu point at (-6.2, 106.8), the point that posisi measures against.
        CompositionLocalProvider(
            LocalActivityResultRegistryOwner provides kamera,
            LocalFotoKolom provides LayananFotoKolom(
                jalur = { fotoSlot[it] }, simpan = { slot, _, jalur -> fotoSlot[slot] = jalur }, hapus = { fotoSlot.remove(it) },
                titikGardu = { -6.2 to 106.8 },
            ),
        ) {
            MyApplicationTheme {
                // Target i_r with unit A, reader and gardu id t1, slot iR and report GD01 are the
                // values the tests look for later in the request body, in the queued op and in
                // fotoSlot.
                KolomAngkaUkur("Arus R", nilai.value, { nilai.value = it }, KemampuanBaca.target("i_r", "Arus R", "A"),
                    rememberPembacaAngka { "t1" }, "iR", idGardu = { "t1" }, idLaporan = { "GD01" }, fotoTertunda = tertunda)
            }
        }
    }

    /**
     * Every reading starts from this camera button, found by its content description.
     */
    private fun potret() = rule.onNodeWithContentDescription("Potret angka dari layar alat ukur").performClick()

    /**
     * With a 50 m geofence, the first attempt about 1.1 km away shows the blocked message without
     * opening the camera. The retry about 11 m away opens it once, sends i_r and t1, and shows
     * 123.4 with its unit. Using the reading stores both the value and the photo.
     */
    @Test fun bacaAngka_palangJarak_kamera_bacaDaring_pakai() {
        kemampuan("""{"aktif":true,"mesin":"daring","geofence_aktif":true,"geofence_meter":50}""")
        Ems.on("POST /api/read-number", """{"id":"b1","mesin":"daring","angka":[{"teks":"123.4","skor":0.93}]}""")
        // Without this permission no position could be read for the distance check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        posisi(-6.21) // ±1,1 km dari gardu
        pasangKolom()

        potret()
        // Polled with a timeout because the answer arrives asynchronously and the effects run on
        // the test dispatcher.
        rule.waitUntil(20_000) { ada("Foto belum bisa diambil") }
        assertTrue(ada("dari titik gardu, sementara kantor membatasi 50 m"))
        // Zero proves that the distance check runs before the camera is launched.
        assertEquals(0, kamera.dibuka)

        posisi(-6.2001) // ±11 m
        rule.onNodeWithText("Coba lagi").performClick()
        rule.waitUntil(20_000) { ada("123.4A") }
        assertEquals(1, kamera.dibuka)
        // The !! fails the test if the request never reached the server.
        val kiriman = Ems.permintaan("POST /api/read-number")!!.body.readUtf8()
        assertTrue(kiriman.contains("i_r") && kiriman.contains("t1"))

        rule.onNodeWithText("Pakai angka ini").performClick()
        rule.waitForIdle()
        assertEquals("123.4", nilai.value)
        // getValue throws if slot iR was never saved; a non-zero length shows the photo file was
        // really written.
        assertTrue(File(fotoSlot.getValue("iR")).length() > 0)
        // The description switches once the slot holds a photo.
        rule.onNodeWithContentDescription("Sudah ada fotonya — ketuk untuk melihat").assertExists()
    }

    /**
     * The activity state is restored while the camera is still held open, and the photo returned
     * afterwards must still be read and shown as 98.7A.
     */
    @Test fun bacaAngka_aktivitasDibuatUlangSelamaKameraTerbuka_fotoTetapDibaca() {
        kemampuan("""{"aktif":true,"mesin":"daring"}""")
        Ems.on("POST /api/read-number", """{"id":"b1","mesin":"daring","angka":[{"teks":"98.7","skor":0.9}]}""")
        val pemulih = StateRestorationTester(rule)
        pasangKolom { pemulih.setContent(it) }
        // tahan keeps the camera from returning until kembali is called.
        kamera.tahan = true
        potret()
        // The test waits for the open so that the restore happens in the middle of the capture.
        rule.waitUntil(20_000) { kamera.dibuka == 1 }
        pemulih.emulateSavedInstanceStateRestore()
        // The result is returned only after the restore, so it reaches the restored composition.
        kamera.kembali()
        rule.waitUntil(20_000) { ada("98.7A") }
    }

    /**
     * A 422 with an error message shows the reason and offers saving for later. Saving queues
     * exactly one reading op for report GD01 and slot iR, and the field value stays empty.
     */
    @Test fun bacaAngka_gagalBaca_simpanFotoBacaNanti_slotMenunggu() {
        kemampuan("""{"aktif":true,"mesin":"daring","mode_isi":"foto","luring_boleh_ketik":false}""")
        Ems.on("POST /api/read-number", """{"error":"Layar alat terlalu silau"}""", 422)
        pasangKolom()

        potret()
        rule.waitUntil(20_000) { ada("Angka tidak dapat dibaca: Layar alat terlalu silau") }
        rule.onNodeWithText("Simpan foto, baca nanti").performClick()
        rule.waitUntil(20_000) {
            rule.onAllNodesWithContentDescription("Sudah difoto, menunggu dibaca kantor").fetchSemanticsNodes().isNotEmpty()
        }
        // single() fails if the queue holds zero ops or more than one.
        val op = SyncQueue.snapshot().single()
        assertEquals(PendingOp.KIND_READING to "GD01", op.kind to op.code)
        assertTrue(op.payload.contains("\"slot\":\"iR\"") && nilai.value.isEmpty())
    }

    /**
     * gardu("GX") keeps the default 0.0/0.0 coordinates. The test expects it to be left off the
     * map and counted in the legend note, while the other three appear as markers in list order.
     */
    @Test fun peta_penanda_legenda_kartuMemanggilBalik() {
        val daftar = listOf(
            gardu("GA", SubstationStatus.OVERLOAD, -6.20, 106.80), gardu("GB", SubstationStatus.WARNING, -6.21, 106.82),
            gardu("GC", SubstationStatus.NORMAL, -6.22, 106.81), gardu("GX"),
        )
        // Records callback order so the final assertion checks that detail came before route.
        val dipanggil = mutableListOf<String>()
        rule.setContent {
            MyApplicationTheme {
                GarduMapView(daftar, Modifier.fillMaxSize(), { dipanggil += "detail ${it.code}" }, { dipanggil += "rute ${it.code}" })
            }
        }
        listOf("Kritis (1)", "Perhatian (1)", "Normal (1)", "1 gardu belum berkoordinat di data induk EMS — tidak tampil di peta")
            .forEach { rule.onNodeWithText(it).assertExists() }

        // Runs once composition is idle and on the UI thread, so the view tree is laid out and can
        // be touched directly.
        rule.runOnIdle {
            // Depth-first search that returns the first MapView, or null.
            fun cari(v: View): MapView? =
                v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { cari(g.getChildAt(it)) } }
            val peta = cari(rule.activity.window.decorView)!!
            val penanda = peta.overlays.filterIsInstance<Marker>()
            assertEquals(listOf("GA", "GB", "GC"), penanda.map { it.title })
            // Penanda baru bisa disentuh setelah tergambar sekali.
            peta.draw(Canvas(Bitmap.createBitmap(peta.width, peta.height, Bitmap.Config.ARGB_8888)))
            // Converts GB's position into screen pixels, so the tap lands where the marker's hit
            // test expects it; penanda[1] is GB by the order asserted above.
            val titik = peta.projection.toPixels(penanda[1].position, null)
            penanda[1].onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, titik.x.toFloat(), titik.y.toFloat(), 0), peta)
        }
        // The card appears once the tap is confirmed.
        rule.waitUntil(20_000) { ada("Gardu GB") }
        rule.onNodeWithText("Detail Gardu").performClick()
        rule.onNodeWithText("Navigasi").performClick()
        assertEquals(listOf("detail GB", "rute GB"), dipanggil)
        rule.onNodeWithContentDescription("Tutup").performClick()
        // Tutup must remove the card from the tree.
        rule.onNodeWithText("Gardu GB").assertDoesNotExist()
    }

    /**
     * The title serves as the image description, the note shows as text, and the action slot's
     * button calls its lambda. The close button runs onDismiss, which sets terbuka to false and
     * removes the preview.
     */
    @Test fun pratinjauFoto_judulCatatanTombol_tutup() {
        val foto = jpeg(File(app.filesDir, "bukti/pratinjau.jpg"))
        // It is a state variable so that setting it in onDismiss recomposes and drops the preview.
        var terbuka by mutableStateOf(true)
        var dipakai = 0
        rule.setContent {
            MyApplicationTheme {
                if (terbuka) PratinjauFoto(foto.path, "Arus R — foto", "Periksa angkanya", onDismiss = { terbuka = false }) {
                    TombolPratinjau("Pakai", true) { dipakai++ }
                }
            }
        }
        rule.onNodeWithContentDescription("Arus R — foto").assertExists()
        rule.onNodeWithText("Periksa angkanya").assertExists()
        rule.onNodeWithText("Pakai").performClick()
        assertEquals(1, dipakai)
        rule.onNodeWithContentDescription("Tutup pratinjau").performClick()
        rule.onNodeWithText("Arus R — foto").assertDoesNotExist()
    }
}
