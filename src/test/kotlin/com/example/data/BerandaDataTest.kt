/*
 * Drives the repository against a scripted EMS server. Replies are set per method and path with
 * Ems.on, and the requests that were made are read back with Ems.permintaan. It covers paged
 * substation sync and its offline fallback, restarting the background sync, home-screen data per
 * permission, notification read counts and the team review queue. Results are checked through the
 * repository's state flows, so each test depends on the reset in siapkan.
 */
package com.example.data

import com.example.Ems
import com.example.model.SubstationStatus
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sinkron gardu, Beranda per varian, pemberitahuan, dan tinjauan tim. */
@RunWith(RobolectricTestRunner::class)
class BerandaDataTest {
    /**
     * Runs before every test, so replies, requests and repository state from one test do not carry
     * into the next.
     */
    @Before fun siapkan() { Ems.siapkan() }

    /**
     * The code is "K-" plus the id, which lets the sync test check both order and mapping.
     */
    private fun trafo(id: String, status: String = "NORMAL") = """{"id":"$id","code":"K-$id","name":"Gardu $id","status":"$status"}"""

    @Test fun sinkronMengambilSemuaHalamanLaluLuringTetapMenyimpanDaftar() {
        Ems.on("GET /api/dashboard/transformers", """{"summary":{"total":3}}""")
        // Page 1 returns t1 and t2 and every other page returns t3, so all three appear only if
        // the repository asks for a second page.
        Ems.on("GET /api/transformers") {
            val isi = if (it.requestUrl!!.queryParameter("page") == "1") "${trafo("t1")},${trafo("t2", "OVERLOAD")}" else trafo("t3")
            Ems.json("""{"data":[$isi],"total":3,"page":1,"limit":500}""")
        }
        assertTrue(runBlocking { GarduRepository.syncWithVps() })
        assertEquals(listOf("K-t1", "K-t2", "K-t3"), GarduRepository.substationsFlow.value.map { it.code })
        assertEquals(SubstationStatus.OVERLOAD, GarduRepository.substationsFlow.value[1].status)
        // The synced list must also be the one written to TransformerCache.
        assertEquals(GarduRepository.substationsFlow.value, TransformerCache.load())
        assertEquals(3, GarduRepository.dashboard.value!!.summary.total)
        assertEquals("500", Ems.permintaan("GET /api/transformers")!!.requestUrl!!.queryParameter("limit"))
        assertTrue(GarduRepository.lastSyncMessage.value!!.startsWith("Tersinkron 3 gardu"))

        // Once the dashboard call fails, the sync returns false, but the list from the earlier
        // sync stays at three items.
        putus("GET /api/dashboard/transformers")
        assertFalse(runBlocking { GarduRepository.syncWithVps() })
        assertEquals(3, GarduRepository.substationsFlow.value.size)
        assertTrue(GarduRepository.lastSyncMessage.value!!.startsWith("Sinkronisasi gagal"))
    }

    @Test fun sinkronLatarDijedaLaluDilanjutkanTetapSatuPutaran() {
        val induk = SupervisorJob()
        // Stopping and then starting again on the same parent must leave exactly one active loop.
        // The parent is cancelled at the end so no loop outlives the test.
        BackgroundSync.start(CoroutineScope(induk), 60_000)
        BackgroundSync.stop()
        BackgroundSync.start(CoroutineScope(induk), 60_000)
        assertEquals(1, induk.children.count { it.isActive })
        BackgroundSync.stop()
        induk.cancel()
    }

    @Test fun berandaEksekutifDanOperasionalMasukKeAlirannya() {
        // With wo.approve, the refresh fills the executive flow. With wo.verify, it fills the
        // operational, dashboard and statistics flows.
        masukTuntas("wo.approve")
        Ems.on("GET /api/dashboard/executive", """{"transformers":{"total":12}}""")
        assertTrue(runBlocking { GarduRepository.segarkanBeranda() })
        assertEquals(12, GarduRepository.eksekutif.value!!.transformers.total)

        masukTuntas("wo.verify")
        Ems.on("GET /api/dashboard/operational", """{"summary":{"today":4}}""")
        Ems.on("GET /api/dashboard/transformers", """{"summary":{"total":7}}""")
        Ems.on("GET /api/measurements/stats", """{"total":{"semua":9}}""")
        assertTrue(runBlocking { GarduRepository.segarkanBeranda() })
        assertEquals(4, GarduRepository.operasional.value!!.summary.today)
        assertEquals(7, GarduRepository.dashboard.value!!.summary.total)
        assertEquals(9, GarduRepository.statistik.value!!.total!!["semua"])
        // The statistics are requested for a 7-day window.
        assertEquals("7", Ems.permintaan("GET /api/measurements/stats")!!.requestUrl!!.queryParameter("days"))
    }

    @Test fun pemberitahuanDimuatDitandaiSatuLaluSemua() {
        // n3 already has read_at, so only n1 and n2 count as unread, which gives 2.
        Ems.on("GET /api/me/notifications", """[{"id":"n1","title":"A","created_at":"x"},{"id":"n2","title":"B","created_at":"x"},
            {"id":"n3","title":"C","created_at":"x","read_at":"2025-01-01"}]""")
        Ems.on("POST /api/me/notifications", "{}")
        assertNull(runBlocking { GarduRepository.muatPemberitahuan() }.pesan)
        assertEquals(2, GarduRepository.belumDibaca.value)
        // Layar pemanggil ditinggalkan (scope-nya batal) selagi EMS belum menjawab: hitungan lokal tetap turun.
        Ems.on("POST /api/me/notifications/n1") { Ems.json("{}").setHeadersDelay(300, TimeUnit.MILLISECONDS) }
        runBlocking {
            val layar = launch(Dispatchers.IO) { GarduRepository.tandaiDibaca("n1") }
            // The caller is cancelled only after the server has received the read call. The count
            // must still drop from 2 to 1.
            Ems.tunggu { Ems.diterima.any { it.path == "/api/me/notifications/n1/read" } }
            layar.cancelAndJoin()
        }
        assertEquals(1, GarduRepository.belumDibaca.value)
        // null means the read-all call succeeded; the count then goes to 0.
        assertNull(runBlocking { GarduRepository.tandaiSemuaDibaca() })
        assertEquals(0, GarduRepository.belumDibaca.value)
        assertTrue(Ems.diterima.any { it.path == "/api/me/notifications/read-all" })
    }

    @Test fun tinjauanTimAntreanKeputusanDanTerimaMassal() {
        // The GET handler reads this variable, and the bulk handler clears it, so a GET after bulk
        // accept returns an empty queue.
        var antrean = """{"id":"p1"},{"id":"p2"}"""
        Ems.on("GET /api/measurements") { Ems.json("""{"data":[$antrean],"total":2}""") }
        Ems.on("POST /api/measurements/", "{}")
        Ems.on("POST /api/measurements/validate-bulk") { antrean = ""; Ems.json("""{"divalidasi":1,"dilewati":0}""") }
        assertEquals(listOf("p1", "p2"), runBlocking { GarduRepository.muatAntreanTinjau() }.data?.map { it.id })
        // The queue is requested with both pending statuses in one comma-separated filter.
        assertEquals("menunggu,perlu_tinjau", Ems.permintaan("GET /api/measurements")!!.requestUrl!!.queryParameter("status"))

        // The note is sent trimmed, and p1 leaves the cached queue once the decision succeeds.
        assertNull(runBlocking { GarduRepository.putuskanPengukuran("p1", "tolak", " foto buram ") })
        assertEquals(listOf("p2"), GarduRepository.antreanTinjau.value?.map { it.id })
        val badan = Ems.permintaan("POST /api/measurements/p1/validate")!!.body.readUtf8()
        assertTrue(badan.contains("\"keputusan\":\"tolak\"") && badan.contains("\"catatan\":\"foto buram\""))

        val massal = runBlocking { GarduRepository.terimaMassal(listOf("p2"), "ok") }
        assertEquals(1, massal.data!!.divalidasi)
        // The accepted id must be in the posted body, and the cached review queue ends empty.
        assertTrue(Ems.permintaan("POST /api/measurements/validate-bulk")!!.body.readUtf8().contains("\"p2\""))
        assertEquals(emptyList<Any>(), GarduRepository.antreanTinjau.value)
    }
}
