/*
 * Checks home-screen rules as pure functions with a fixed clock. The rules are target percentage,
 * which substations need attention and in what order, and how many measurements fall on today's
 * local date. The fixture list has two WARNING stations with scores, one NORMAL station measured
 * recently and one NORMAL station never measured.
 */
package com.example.data

import com.example.data.api.EmsPengukuranSaya
import com.example.model.Substation
import com.example.model.SubstationStatus
import com.example.model.SubstationStatus.NORMAL
import com.example.model.SubstationStatus.WARNING
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BerandaTest {
    /**
     * 00:05 WIB on 10 March, which is 17:05 UTC on 9 March.
     */
    private val kini = SaringGardu.epochMs("2024-03-10T00:05:00+07:00")!!

    /**
     * Defaults give a WARNING station last measured on 1 March, with no priority score.
     */
    private fun gardu(kode: String, status: SubstationStatus = WARNING, skor: Double? = null, diukur: String? = "2024-03-01T08:00:00Z") =
        Substation(
            id = kode, code = kode, name = kode, address = "", distanceKm = 0.0, capacityKva = 100.0, loadPercentage = 0.0,
            status = status, rCurrent = 0.0, sCurrent = 0.0, tCurrent = 0.0, nCurrent = 0.0, imbalancePct = 0.0,
            lastMeasured = "", lastMeasuredAt = diukur, priorityScore = skor,
        )

    // C normal dan baru diukur: tidak perlu perhatian; D normal tapi belum pernah diukur: perlu.
    private val daftar = listOf(gardu("A", skor = 1.0), gardu("B", skor = 5.0), gardu("C", NORMAL, 9.0), gardu("D", NORMAL, diukur = null))

    @Test fun persenCapaianTanpaTargetTanpaPersen() {
        // A null or zero target gives no percentage, while 45 against 60 gives 75.
        assertNull(Beranda.persenCapaian(45.0, null))
        assertNull(Beranda.persenCapaian(45.0, 0.0))
        assertEquals(75.0, Beranda.persenCapaian(45.0, 60.0)!!, 1e-9)
    }

    @Test fun garduPerhatianTanpaJarakMenurutSkor() {
        // C is left out. B (score 5) comes before A (score 1), and D with no score comes last.
        assertEquals(listOf("B", "A", "D"), Beranda.garduPerhatian(daftar, kini).map { it.code })
    }

    @Test fun garduPerhatianTerdekatDuluTanpaJarakDiEkor() {
        val jarak = mapOf("A" to 50.0, "B" to 900.0)
        // Once distances are given, they decide the order: A at 50 comes before B at 900, and D
        // with no distance comes last.
        assertEquals(listOf("A", "B", "D"), Beranda.garduPerhatian(daftar, kini, { jarak[it.code] }).map { it.code })
    }

    @Test fun diukurHariIniMelintasTengahMalam() {
        val wib = TimeZone.getTimeZone("Asia/Jakarta")
        // 17:10Z comes after the 17:05Z clock but still counts as today, so counting goes by
        // calendar date in the given zone, not by time up to now. The null time never counts.
        val ukur = listOf("2024-03-09T08:00:00+07:00", "2024-03-09T23:55:00+07:00", "2024-03-09T17:10:00Z", null)
            .mapIndexed { i, t -> EmsPengukuranSaya(id = "m$i", measured_at = t) }
        // 00:05 WIB 10 Maret: hanya 17:10Z (= 00:10 WIB) yang hari ini.
        assertEquals(1, Beranda.diukurHariIni(ukur, kini, wib))
        // 23:55 WIB 9 Maret: dua pengukuran 9 Maret.
        assertEquals(2, Beranda.diukurHariIni(ukur, kini - 10 * 60_000L, wib))
    }
}
