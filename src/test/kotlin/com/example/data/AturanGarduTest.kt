/*
 * Checks pure rules without any server: photo quota decisions from queued bytes and free space,
 * when a substation is due for measuring, ISO time parsing, sorting by distance, distance text,
 * and phase-imbalance percent and grade. Each test calls the rule object directly and compares the
 * returned value or a message prefix.
 */
package com.example.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Aturan murni: kuota foto, saring gardu, ketidakseimbangan. */
class AturanGarduTest {
    private val mb = 1024L * 1024L

    @Test fun ruangSempitMenolakFotoBaru() {
        // With nothing queued and 150 MB free, the decision is Tolak, and the message quotes the
        // free space.
        val k = KuotaFoto.nilai(0, 150 * mb)
        assertTrue(k is KuotaFoto.Keputusan.Tolak && k.pesan.contains("tinggal 150 MB"))
    }

    @Test fun fotoAntreSangatBesarPeringatanKeras() {
        // The cast throws if any other decision comes back, so the type is checked as well as the
        // message.
        val k = KuotaFoto.nilai(1200 * mb, 5000 * mb) as KuotaFoto.Keputusan.Peringatan
        assertTrue(k.pesan.startsWith("Foto yang belum terkirim sudah 1200 MB. Segera cari sinyal"))
    }

    @Test fun fotoAntreBesarPeringatanBiasa() {
        assertEquals(KuotaFoto.Keputusan.Peringatan("Foto yang belum terkirim 500 MB. Kirim saat ada sinyal."), KuotaFoto.nilai(500 * mb, 5000 * mb))
    }

    @Test fun ruangCukupBolehRekam() {
        // 499 MB queued stays below the 500 MB warning seen above, and 200 MB free stays above the
        // space that refuses at 150 MB.
        assertEquals(KuotaFoto.Keputusan.Boleh, KuotaFoto.nilai(499 * mb, 200 * mb))
    }

    private val hari = 86_400_000L
    /**
     * A parse failure here throws while the test instance is built, so every test in the class
     * fails.
     */
    private val dasar = SaringGardu.epochMs("2025-01-01T00:00:00Z")!!

    @Test fun perluDiukurSetelahLewat90HariAtauTakTerbaca() {
        val g = gardu("t1", "A").copy(lastMeasuredAt = "2025-01-01T00:00:00Z")
        // Exactly 90 days after the last measurement is not yet due, 91 days is due, and an
        // unparseable time always counts as due.
        assertFalse(SaringGardu.perluDiukur(g, dasar + 90 * hari))
        assertTrue(SaringGardu.perluDiukur(g, dasar + 91 * hari))
        assertTrue(SaringGardu.perluDiukur(g.copy(lastMeasuredAt = "kemarin"), dasar))
    }

    @Test fun waktuIsoDenganZonaDanPecahan() {
        // 07:00:00.250 at +07:00 is 00:00:00.250 UTC, yet it must equal dasar, so the fraction is
        // dropped. Month 13 gives null.
        assertEquals(dasar, SaringGardu.epochMs("2025-01-01T07:00:00.250+07:00"))
        assertNull(SaringGardu.epochMs("2025-13-01T00:00:00Z"))
    }

    @Test fun urutJarakTanpaJarakDiEkorSeriMenurutKode() {
        val jarak = mapOf("B" to 50.0, "C" to 50.0)
        // A has no distance, while B and C tie at 50. The expected B, C, A puts the tie in code
        // order and the missing distance last.
        val urut = SaringGardu.urutkan(listOf(gardu("1", "A"), gardu("2", "C"), gardu("3", "B")), SaringGardu.Urutan.JARAK, 0L) { jarak[it.code] }
        assertEquals(listOf("B", "C", "A"), urut.map { it.code })
    }

    @Test fun teksJarakMeterAtauKilometer() {
        // 999.9 m prints as 999 m, so metres are cut, not rounded. 1530 m prints with one decimal
        // and a comma.
        assertEquals("999 m", SaringGardu.teksJarak(999.9))
        assertEquals("1,5 km", SaringGardu.teksJarak(1530.0))
    }

    @Test fun persenKetidakseimbanganDariRataRata() {
        // The mean is 100, and the mean absolute deviation is (0 + 20 + 20) / 3, which gives
        // 13.333 percent. All-zero currents give 0, not NaN.
        assertEquals(13.333, Ketidakseimbangan.persen(100.0, 80.0, 120.0), 0.001)
        assertEquals(0.0, Ketidakseimbangan.persen(0.0, 0.0, 0.0), 0.0)
    }

    @Test fun tingkatDenganBatasBawahInklusif() {
        // Each boundary belongs to the worse grade: 10 is Cukup, 20 is Kurang and 25 is Buruk.
        assertEquals(listOf("Baik", "Cukup", "Kurang", "Buruk"), listOf(9.99, 10.0, 20.0, 25.0).map(Ketidakseimbangan::tingkat))
        assertTrue(Ketidakseimbangan.perluTindakan(20.0) && !Ketidakseimbangan.perluTindakan(19.99))
    }
}
