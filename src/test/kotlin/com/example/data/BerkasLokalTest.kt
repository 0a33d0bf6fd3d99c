/*
 * Checks the files kept on the phone. A corrupt queue file is set aside while the others still
 * load. The send log is reconciled against the queue. isiKolom fills a single draft field and
 * reports why it did not. Each test gets a fresh files directory from Ems.siapkan.
 */
package com.example.data

import com.example.Ems
import com.example.data.MeasurementDraft.HasilIsi
import com.example.model.JurusanReading
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Berkas di ponsel: antrean rusak, buku kirim, isi kolom draf. */
@RunWith(RobolectricTestRunner::class)
class BerkasLokalTest {
    private lateinit var dir: File

    @Before fun siapkan() { dir = Ems.siapkan().filesDir }

    @Test fun berkasAntreanRusakDikarantinaYangLainTetapTerbaca() {
        val d = File(dir, "uji").apply { File(this, "antrean").mkdirs() }
        // The first file is invalid JSON and the second is a valid reading op.
        File(d, "antrean/0000000000001.json").writeText("{rusak")
        File(d, "antrean/0000000000002.json").writeText("""{"id":"op2","kind":"bacaan","code":"GD01","payload":"{}","createdAt":1}""")
        // Loading renames the corrupt file with a .rusak- suffix, keeps op2 and adds a message to
        // BerkasAman.rusak.
        SyncQueue.siapkan(d)
        assertEquals(listOf("op2"), SyncQueue.snapshot().map { it.id })
        assertTrue(File(d, "antrean").list()!!.any { it.startsWith("0000000000001.json.rusak-") })
        assertTrue(BerkasAman.rusak.value.last().startsWith("Satu kiriman di antrean tidak terbaca"))
    }

    /**
     * The attempt count 2 and the reason "HTTP 503" are the values the reconcile tests check.
     */
    private fun diAntrean(kunci: String, opId: String) = RiwayatKirim.DiAntrean(kunci, opId, "GD01", "2025-01-01", 5L, 2, 6L, "HTTP 503")

    @Test fun antreanTanpaCatatanMasukBukuSebagaiMenunggu() {
        // A queued op with no log entry is added as MENUNGGU, copying the queue's attempt count
        // and reason.
        RiwayatKirim.rekonsiliasi(listOf(diAntrean("k1", "op1")))
        val e = RiwayatKirim.cari("k1")!!
        assertEquals(Triple(StatusSinkron.MENUNGGU, 2, "HTTP 503"), Triple(e.status, e.percobaan, e.alasan))
    }

    @Test fun menungguYangHilangDariAntreanJadiBatal() {
        RiwayatKirim.catatMenunggu("k1", "op1", "GD01", "2025-01-01", 5L)
        // A pending entry missing from the queue becomes BATAL, and the pending count drops to 0.
        RiwayatKirim.rekonsiliasi(emptyList())
        assertEquals(StatusSinkron.BATAL, RiwayatKirim.cari("k1")!!.status)
        assertEquals(0, RiwayatKirim.jumlahMenunggu.value)
    }

    @Test fun menungguMengikutiOpIdAntreanYangSelesaiTetap() {
        RiwayatKirim.catatMenunggu("k1", "op1", "GD01", "2025-01-01", 5L)
        RiwayatKirim.tandaiTersinkron(RiwayatKirim.Entri("GD01", 5L, kunci = "k2"))
        // The pending k1 takes the new op id op9, while the already synced k2 keeps its status and
        // its empty op id even though it is listed.
        RiwayatKirim.rekonsiliasi(listOf(diAntrean("k1", "op9"), diAntrean("k2", "op8")))
        assertEquals("op9", RiwayatKirim.cari("k1")!!.opId)
        assertEquals(StatusSinkron.TERSINKRON to "", RiwayatKirim.cari("k2")!!.let { it.status to it.opId })
    }

    @Test fun kolomTerisiTidakDitimpa() {
        // A field that already has a value is refused and keeps its value.
        MeasurementDraft.save(MeasurementDraft.Draft("GD01", "siang", "cerah", iR = "5"))
        assertEquals(HasilIsi.KOLOM_SUDAH_TERISI, MeasurementDraft.isiKolom("GD01", "iR", "7"))
        assertEquals("5", MeasurementDraft.load("GD01")!!.iR)
    }

    @Test fun kolomJurusanDiisiSlotLainTakDikenal() {
        MeasurementDraft.save(MeasurementDraft.Draft("GD01", "siang", "cerah", jurusan = listOf(JurusanReading("A"))))
        // j0_ addresses the first jurusan slot. j1_ is past the only slot, and pfR is not a field
        // it accepts, so both report SLOT_TIDAK_DIKENAL.
        assertEquals(HasilIsi.TERISI, MeasurementDraft.isiKolom("GD01", "j0_nhR", "63"))
        assertEquals("63", MeasurementDraft.load("GD01")!!.jurusan[0].nhR)
        assertEquals(HasilIsi.SLOT_TIDAK_DIKENAL, MeasurementDraft.isiKolom("GD01", "j1_iR", "1"))
        assertEquals(HasilIsi.SLOT_TIDAK_DIKENAL, MeasurementDraft.isiKolom("GD01", "j0_pfR", "1"))
    }

    @Test fun drafTidakAdaAtauMilikGarduLain() {
        assertEquals(HasilIsi.DRAF_TIDAK_ADA, MeasurementDraft.isiKolom("GD09", "iR", "1"))
        MeasurementDraft.save(MeasurementDraft.Draft("A/1", "siang", "cerah"))
        // A_1 finds the draft saved for A/1 but reports DRAF_GARDU_LAIN instead of filling it.
        assertEquals(HasilIsi.DRAF_GARDU_LAIN, MeasurementDraft.isiKolom("A_1", "iR", "1"))
    }
}
