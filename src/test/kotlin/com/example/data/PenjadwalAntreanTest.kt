/*
 * Checks the retry scheduler PenjadwalAntrean in two ways: the backoff gate sudahBolehDicoba, and
 * one pass of jalankan over a list of PendingOp with a fake send callback. The helper op takes an
 * op's code from the first character of its id, so A1 and A2 share code A while B1 does not. Each
 * run returns which ids were tried (dicoba), how many were sent, the held message (tertahan) and
 * how many ops belong to another owner (punyaOrangLain).
 */
package com.example.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PenjadwalAntreanTest {
    /**
     * A fixed clock is passed to every jalankan call, so backoff decisions do not depend on the
     * real time.
     */
    private val kini = 1_000_000L

    /**
     * When gagal > 0, the last try is set 1 000 ms before kini and carries the error "HTTP 503".
     * That is far inside the 30 000 ms wait that one failure already needs.
     */
    private fun op(id: String, gagal: Int = 0, pemilik: String = "u1") = PendingOp(
        id, PendingOp.KIND_MEASUREMENT, id.take(1), "{}", 0L, pemilik,
        terakhirCoba = if (gagal > 0) kini - 1_000 else 0, terakhirGagal = if (gagal > 0) "HTTP 503" else "", gagalBeruntun = gagal,
    )

    /**
     * Only owner "u1" passes the owner filter. Ids listed in tertahan come back as Tertahan("gagal
     * <id>", putus), and every other id comes back as Terkirim.
     */
    private fun jalankan(vararg ops: PendingOp, paksa: Boolean = false, tertahan: Set<String> = emptySet(), putus: Boolean = false) =
        runBlocking {
            PenjadwalAntrean.jalankan(ops.toList(), kini, paksa, { it.owner == "u1" }) {
                if (it.id in tertahan) HasilKirim.Tertahan("gagal ${it.id}", putus) else HasilKirim.Terkirim
            }
        }

    @Test fun jedaBerlipatDuaDanDibatasi() {
        // The last try is at 1 ms. After one failure, 30 000 gives 29 999 ms elapsed, which is
        // still blocked, and 30 001 gives exactly 30 000 ms, which is allowed. After nine failures
        // the boundary is 600 000 ms.
        val satu = op("A1", gagal = 1).copy(terakhirCoba = 0L + 1)
        assertFalse(PenjadwalAntrean.sudahBolehDicoba(satu, 30_000))
        assertTrue(PenjadwalAntrean.sudahBolehDicoba(satu, 30_001))
        val banyak = satu.copy(gagalBeruntun = 9)
        assertFalse(PenjadwalAntrean.sudahBolehDicoba(banyak, 600_000))
        assertTrue(PenjadwalAntrean.sudahBolehDicoba(banyak, 600_001))
    }

    @Test fun tertahanMenahanOperasiBerikutnyaDenganKodeSama() {
        // A1 is held, so A2 is skipped because it shares code A. B1 is still tried.
        val r = jalankan(op("A1"), op("A2"), op("B1"), tertahan = setOf("A1"))
        assertEquals(listOf("A1", "B1"), r.dicoba)
        assertEquals(1 to "gagal A1", r.terkirim to r.tertahan)
    }

    @Test fun jedaMenahanKodeKecualiDipaksa() {
        // A1 is still waiting after two failures, so both code-A ops are skipped and the stored
        // "HTTP 503" is reported. With paksa all three are tried.
        val r = jalankan(op("A1", gagal = 2), op("A2"), op("B1"))
        assertEquals(listOf("B1") to "HTTP 503", r.dicoba to r.tertahan)
        assertEquals(listOf("A1", "A2", "B1"), jalankan(op("A1", gagal = 2), op("A2"), op("B1"), paksa = true).dicoba)
    }

    @Test fun putusMenghentikanPutaran() {
        // A held result with putus set ends the pass before B1.
        assertEquals(listOf("A1"), jalankan(op("A1"), op("B1"), tertahan = setOf("A1"), putus = true).dicoba)
    }

    @Test fun tigaTertahanBeruntunMenghentikanPutaran() {
        val semua = setOf("A1", "B1", "C1", "D1")
        // All four codes differ, but the pass stops after three held results in a row, so D1 is
        // never tried.
        assertEquals(listOf("A1", "B1", "C1"), jalankan(op("A1"), op("B1"), op("C1"), op("D1"), tertahan = semua).dicoba)
    }

    @Test fun milikPetugasLainDilewati() {
        val r = jalankan(op("A1", pemilik = "u2"), op("B1"))
        // The op owned by u2 is not sent but is counted.
        assertEquals(listOf("B1") to 1, r.dicoba to r.punyaOrangLain)
    }
}
