/*
 * Checks the sending path. submitMeasurementReport sends at once, queues when the server is
 * unreachable, or records a rejection, and it writes each outcome to RiwayatKirim.
 * flushPendingQueue replays queued ops, and a queued number reading fills only empty draft fields.
 * The last test rebuilds the state of a fresh process and lets the WorkManager worker drain the
 * queue. siapkan seeds t1 with slot GD01, so a report for GD01 is posted under t1.
 */
package com.example.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.example.Ems
import com.example.data.api.EmsSession
import com.example.model.EvidencePhoto
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Antrean kirim: laporan ukur, bacaan tertunda, pengirim latar. */
@RunWith(RobolectricTestRunner::class)
class KirimTest {
    /**
     * m1 becomes the measurement_id of the photo upload. The package id, loading 55.5 and status
     * valid are copied into the log entry.
     */
    private val hasilUkur = """{"id":"m1","package_id":"PKG-1","loading":{"loading_pct":55.5},"quality":{"status":"valid"}}"""

    @Before fun siapkan() {
        Ems.siapkan()
        GarduRepository._substations.value = listOf(gardu("t1", "GD01"))
    }

    /**
     * Every reading is fixed, and only the photos change between tests.
     */
    private fun lapor(vararg foto: EvidencePhoto) = runBlocking {
        GarduRepository.submitMeasurementReport(
            slotGardu = "GD01", sessionWaktu = "siang", cuaca = "cerah",
            rAmp = 100.0, sAmp = 90.0, tAmp = 95.0, trafoTitikNolIR = 5.0,
            rVoltTrafo = 230.0, sVoltTrafo = 229.0, tVoltTrafo = 231.0, rsVolt = 398.0, stVolt = 399.0, trVolt = 400.0,
            rPf = 0.9, sPf = 0.9, tPf = 0.9, pkIR = 0.0, pkIS = 0.0, pkIT = 0.0, pkIN = 0.0, pkVR = 0.0, pkVS = 0.0, pkVT = 0.0,
            alatUkurHarmonisa = "", latitude = null, longitude = null, gpsAccuracyM = null, catatan = "",
            jurusans = emptyList(), photos = foto.toList(), photoPlaceholderMap = emptyMap(),
        )
    }

    /**
     * Returns the value of one multipart part: the text after its blank line up to the next
     * boundary. If the part is missing, it returns the rest of the body.
     */
    private fun bagian(badan: String, nama: String) =
        badan.substringAfter("name=\"$nama\"").substringAfter("\r\n\r\n").substringBefore("\r\n--")

    /**
     * A pending reading for t1/GD01 whose target field is iR, with its photo saved as kolom.jpg.
     */
    private fun bacaan() = GarduRepository.BacaanTertunda(
        "t1", "GD01", berkasFoto("kolom.jpg").path, "i_r", "Arus R", "A", 0.0, 1000.0, null, "iR", "2025-01-01T08:00:00+07:00", null, null,
    )

    @Test fun laporanTerkirimDenganKunciDanFotonya() {
        Ems.on("POST /api/transformers/t1/measurements", hasilUkur)
        Ems.on("POST /api/transformers/t1/photos", """{"id":"f1"}""")
        val foto = EvidencePhoto("foto-1", berkasFoto("papan.jpg").path, "nameplate", "2025-01-01T08:00:00+07:00")
        val hasil = lapor(foto)
        assertEquals(SyncResult.Synced("Laporan GD01 diterima EMS."), hasil.result)
        val entri = RiwayatKirim.semua().single()
        val kirim = Ems.permintaan("POST /api/transformers/t1/measurements")!!
        // The request's idempotency key is the log entry's key, and the device id header is the
        // session's.
        assertEquals(entri.kunci, kirim.getHeader("Idempotency-Key"))
        assertEquals(EmsSession.deviceId, kirim.getHeader("X-Device-Id"))
        assertEquals(StatusSinkron.TERSINKRON to false, entri.status to entri.lewatAntrean)
        assertEquals(Triple("PKG-1", 55.5, "valid"), Triple(entri.tiket, entri.pembebananPct, entri.mutu))
        val unggah = Ems.permintaan("POST /api/transformers/t1/photos")!!.body.readUtf8()
        // The photo upload uses the photo id as its own idempotency key and links to the returned
        // measurement m1.
        assertEquals("foto-1" to "m1", bagian(unggah, "idempotency_key") to bagian(unggah, "measurement_id"))
        assertTrue(SyncQueue.snapshot().isEmpty())
    }

    @Test fun laporanLuringMenungguLaluTerkirimSaatFlush() {
        masukTuntas()
        // The substation list is set again after masukTuntas, so t1 is present when the report is
        // made.
        GarduRepository._substations.value = listOf(gardu("t1", "GD01"))
        putus("POST /api/transformers/t1/measurements")
        assertTrue(lapor().result is SyncResult.Queued)
        val op = SyncQueue.snapshot().single()
        // The queued op is a measurement owned by u1, the user that masukTuntas signs in.
        assertEquals(PendingOp.KIND_MEASUREMENT to "u1", op.kind to op.owner)
        assertEquals(StatusSinkron.MENUNGGU, RiwayatKirim.semua().single().status)

        Ems.on("POST /api/transformers/t1/measurements", hasilUkur)
        // The flush reports one op sent, and the entry is then marked as having gone through the
        // queue.
        assertEquals(1, runBlocking { GarduRepository.flushPendingQueue() })
        assertEquals(StatusSinkron.TERSINKRON to true, RiwayatKirim.semua().single().let { it.status to it.lewatAntrean })
        assertTrue(SyncQueue.snapshot().isEmpty())
    }

    @Test fun laporanDitolakEmsDenganAlasannya() {
        // A 422 reply with an error field becomes Rejected with that text, and nothing is queued.
        Ems.on("POST /api/transformers/t1/measurements", """{"error":"Arus R di luar rentang"}""", 422)
        assertEquals(SyncResult.Rejected("Arus R di luar rentang"), lapor().result)
        val entri = RiwayatKirim.semua().single()
        assertEquals(StatusSinkron.DITOLAK to "Arus R di luar rentang", entri.status to entri.alasan)
        assertTrue(SyncQueue.snapshot().isEmpty())
    }

    @Test fun bacaanTertundaMengisiKolomKosongDraf() {
        MeasurementDraft.save(MeasurementDraft.Draft("GD01", "siang", "cerah", iS = "10"))
        GarduRepository.antrekanBacaan(bacaan())
        assertEquals(PendingOp.KIND_READING, SyncQueue.snapshot().single().kind)
        Ems.on("POST /api/read-number", """{"id":"b1","angka":[{"teks":"123.5","skor":0.9}]}""")
        assertEquals(1, runBlocking { GarduRepository.flushPendingQueue() })
        // The reading 123.5 fills the empty iR, while iS keeps 10.
        assertEquals("123.5" to "10", MeasurementDraft.load("GD01")!!.let { it.iR to it.iS })
        assertTrue(SyncQueue.snapshot().isEmpty())
    }

    @Test fun pengirimLatarMengirimAntreanLewatWorkManager() {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cap = ShadowNetworkCapabilities.newInstance()
        shadowOf(cap).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cap).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Gives the active network internet and validated capabilities, so work that waits for a
        // connected network can run.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cap)
        // Runs the startup initializers, which set up WorkManager for this application.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        masukTuntas()
        Ems.on("POST /api/read-number", """{"id":"b1","angka":[{"teks":"7","skor":0.9}]}""")
        GarduRepository.antrekanBacaan(bacaan())
        // Proses baru: repositori belum di-init, antrean dibaca ulang dari berkasnya; pekerja yang meng-init.
        val konteks = GarduRepository::class.java.getDeclaredField("appContext").apply { isAccessible = true }
        konteks.set(GarduRepository, null)
        SyncQueue.siapkan(app.filesDir)
        val kerja = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("kirim-antrean-gardu").get().firstOrNull()?.state }
        // Waits up to 30 s for the unique work to succeed. The worker must then have set
        // appContext back to the application, emptied the queue and posted the reading.
        Ems.tunggu(30_000) { kerja() == WorkInfo.State.SUCCEEDED }
        assertTrue(konteks.get(GarduRepository) === app)
        assertTrue(SyncQueue.snapshot().isEmpty())
        assertTrue(Ems.permintaan("POST /api/read-number") != null)
    }

    /** WorkManager dan androidx.startup bertahan antar-uji: lepaskan agar uji lain tak ikut menjalankan pekerja. */
    @After fun lepasWorkManager() {
        // Does nothing if WorkManager was never set up. Clearing both static instances makes the
        // next test set them up again.
        val wm = WorkManagerImpl.getInstance() ?: return
        wm.cancelAllWork()
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }
}
