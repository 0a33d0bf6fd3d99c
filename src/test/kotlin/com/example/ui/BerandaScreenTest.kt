/*
 * Tests the home screen BerandaScreen in three variants. Each variant loads from different EMS
 * routes after a login with the matching permission: wo.execute for LAPANGAN, measurement.validate
 * for OPERASIONAL and wo.approve for EKSEKUTIF. The figures are read from tagged cards and exact
 * texts. Taps are checked through the labels each callback appends to dipanggil, and the last test
 * checks that stored data stays visible when a refresh fails.
 */
package com.example.ui

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.Ems
import com.example.data.Beranda
import com.example.data.GarduRepository
import com.example.data.api.EmsEksPekerjaan
import com.example.data.api.EmsEksekutif
import com.example.ui.screens.BerandaScreen
import com.example.ui.theme.MyApplicationTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class BerandaScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Callback labels are recorded in order, and ketuk compares only the latest entry after each
     * tap.
     */
    private val dipanggil = mutableListOf<String>()

    private lateinit var app: Application

    /**
     * The Application object is kept so tests can grant the location permission and set the last
     * known location through Robolectric shadows.
     */
    @Before fun siapkan() { app = Ems.siapkan() }

    /**
     * Each callback appends a distinct label. onSaring appends the filter key exactly as given
     * (for example "all", "overload" or "perlu_ukur"), and onKode prefixes the gardu code with
     * "kode ".
     */
    private fun tampilkan(varian: Beranda.Varian) = rule.setContent {
        MyApplicationTheme {
            BerandaScreen(
                varian, onGoUkur = { dipanggil += "ukur" }, onUkurKiriman = { dipanggil += "kiriman" },
                onSaring = { dipanggil += it }, onKode = { dipanggil += "kode $it" }, onTim = { dipanggil += "tim" },
            )
        }
    }

    private fun tunggu(teks: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(teks, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The card is found by tag in the unmerged tree, and some tags are the card's label, such as
     * "Belum diukur". The check passes if any descendant shows the number.
     */
    private fun angka(tag: String, teks: String) = rule.onNodeWithTag(tag, useUnmergedTree = true).assert(hasAnyDescendant(hasText(teks)))

    /**
     * Counts nodes whose text equals teks exactly, so n = 0 asserts the text is absent.
     */
    private fun ada(teks: String, n: Int = 1) = assertEquals(teks, n, rule.onAllNodesWithText(teks).fetchSemanticsNodes().size)

    /**
     * Tiap kartu memanggil callback-nya sendiri. Ketukan menunggu penyegaran selesai: baris
     * "Memperbarui…" yang hilang di tengah ketukan menggeser butir daftar dan ketukan itu lenyap.
     */
    private fun ketuk(vararg tagKeHarap: Pair<String, String>) {
        rule.waitUntil(5000) { rule.onAllNodesWithText("Memperbarui", substring = true).fetchSemanticsNodes().isEmpty() }
        tagKeHarap.forEach { (tag, harap) ->
            rule.onNodeWithTag(tag).performClick()
            // Comparing after every single tap proves each card fires its own callback, not merely
            // that some callback fired.
            assertEquals(harap, dipanggil.last())
        }
    }

    @Test fun lapanganTerdekatDuluDanKartuMembukaTujuannya() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A fresh GPS fix at -6.9, 107.6 with 5 m accuracy lets the screen compute distances.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.9; longitude = 107.6; accuracy = 5f; time = System.currentTimeMillis() },
        )
        // "Now" is formatted in UTC with a literal Z, so gardu measured at this moment count as
        // measured today and 0 days ago.
        val kini = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())
        // DEKAT lies 0.001° of latitude from the user, about 111 m, which gives "111 m". JAUH lies
        // about 44 km away despite its higher priority_score of 90. LAMA has no coordinates and no
        // last_measured_at.
        Ems.on("GET /api/transformers", """{"total":3,"data":[
            {"id":"t1","code":"JAUH","name":"Gardu Jauh","status":"OVERLOAD","priority_score":90,"lat":-6.5,"lng":107.6,"last_measured_at":"$kini"},
            {"id":"t2","code":"DEKAT","name":"Gardu Dekat","status":"WARNING","priority_score":10,"lat":-6.901,"lng":107.6,"last_measured_at":"$kini"},
            {"id":"t3","code":"LAMA","name":"Gardu Lama","status":"NORMAL"}]}""")
        // Only one of the two measurements is from today, so "diukur_hari_ini" shows 1.
        Ems.on("GET /api/measurements", """{"total":2,"data":[{"id":"m1","measured_at":"$kini"},{"id":"m2","measured_at":"2020-01-01T08:00:00Z"}]}""")
        Ems.masuk("wo.execute")
        // The gardu list must come from EMS before the screen is shown.
        Ems.tunggu { GarduRepository.substationsFlow.value.size == 3 }
        tampilkan(Beranda.Varian.LAPANGAN)
        // The user's own measurements load separately, so the test waits for pengukuranSaya too.
        rule.waitUntil(5000) { GarduRepository.pengukuranSaya.value != null }
        tunggu("PERLU PERHATIAN · TERDEKAT")
        angka("diukur_hari_ini", "1")
        angka("saring_all", "3")
        angka("saring_OVERLOAD", "1")
        angka("saring_WARNING", "1")
        // Only LAMA has never been measured; the other two were measured just now, so the "needs
        // measuring" count is 1.
        angka("saring_perlu_diukur", "1")
        ada("Gardu Dekat · 111 m · diukur 0 hari lalu")
        // Vertical positions confirm the nearest-first order: DEKAT, then JAUH, then LAMA, which
        // has no coordinates.
        val atas = listOf("DEKAT", "JAUH", "LAMA").map { rule.onNodeWithTag("gardu_$it").fetchSemanticsNode().boundsInRoot.top }
        assertTrue(atas[0] < atas[1] && atas[1] < atas[2])
        // The field variant shows neither the operational summary nor the target section.
        ada("RINGKASAN OPERASIONAL", 0)
        ada("CAPAIAN TERHADAP TARGET", 0)
        ketuk(
            "btn_ukur" to "ukur", "kartu_kiriman" to "kiriman", "saring_all" to "all", "saring_OVERLOAD" to "overload",
            "saring_WARNING" to "warning", "saring_perlu_diukur" to "perlu_ukur", "gardu_DEKAT" to "kode DEKAT",
        )
    }

    @Test fun operasionalAngkaKerjaSebaranDanStatistik() {
        Ems.on("GET /api/dashboard/operational", """{"summary":{"today":17,"overdue":2,"awaiting_verification":23,"rejected":4,"in_progress":5,"high_risk":6,"invalid_quality":9}}""")
        Ems.on("GET /api/dashboard/transformers", """{"summary":{"total":40,"avg_loading":55.4,"avg_unbalance":12.0},
            "loading_distribution":[{"bucket":"belum diukur","total":3},{"bucket":"di bawah 30%","total":10},{"bucket":"30-80%","total":15},{"bucket":"80-100%","total":7},{"bucket":"di atas 100%","total":5}],
            "unbalance_distribution":[{"bucket":"normal","total":20},{"bucket":"perlu perhatian","total":11},{"bucket":"kritis","total":8}]}""")
        // The texts checked below are 31 from total.pengukuran and 12 from status.menunggu.
        Ems.on("GET /api/measurements/stats", """{"status":{"menunggu":12},"mutu":{"invalid":9},"total":{"pengukuran":31,"hari":7}}""")
        Ems.masuk("measurement.validate")
        tampilkan(Beranda.Varian.OPERASIONAL)
        tunggu("STATISTIK PENGUKURAN · 7 HARI")
        tunggu("RINGKASAN OPERASIONAL")
        // Each of today 17, awaiting verification 23, 31 and 12 must appear exactly once.
        listOf("17", "23", "31", "12").forEach { ada(it) }
        angka("saring_all", "40")
        angka("Belum diukur", "3")
        // "Aman (<80%)" adds the buckets under 30% and 30-80%, 10 + 15 = 25. WARNING takes the
        // 80-100% bucket (7) and OVERLOAD takes the over-100% bucket (5).
        angka("Aman (<80%)", "25")
        angka("saring_WARNING", "7")
        angka("saring_OVERLOAD", "5")
        // An avg_unbalance of 12.0 is shown as a whole percentage.
        ada("KETIDAKSEIMBANGAN · RATA-RATA 12%")
        ada("Diukur hari ini")
        ada("CAPAIAN TERHADAP TARGET", 0)
        // The operational variant has no nearest-gardu attention list.
        assertTrue(rule.onAllNodesWithText("PERLU PERHATIAN", substring = true).fetchSemanticsNodes().isEmpty())
        ketuk(
            "saring_all" to "all", "saring_WARNING" to "warning", "saring_OVERLOAD" to "overload", "btn_tim" to "tim",
        )
        // Bucket EMS tanpa saringan daftar yang sama persis: kartunya tidak membuka daftar gardu.
        listOf("Belum diukur", "Aman (<80%)").forEach { rule.onNodeWithTag(it).assertHasNoClickAction() }
    }

    @Test fun eksekutifTargetDampakTrenDanPrioritas() {
        // The transformer target is 12, the sr_groups target is 0 and the loss target is null.
        // These last two values produce the "belum ada target" texts.
        Ems.on("GET /api/dashboard/executive", """{"target":{"transformers":12,"sr_groups":0,"loss_reduction_kwh":null},
            "transformers":{"total":30,"normal":21,"overload":3,"never_measured":4,"need_remeasure":2},
            "work_orders":{"total":14,"completed":6,"overdue":2,"customers_impacted":350},"sr_groups":{"total":60,"selesai":45},
            "impact":{"estimated_kwh_month":4800,"estimated_rupiah_month":7200000,"validated_kwh_month":1500,"validated_rupiah_month":2250000,"validated_count":9,"analysed_count":13},
            "monthly":[{"month":"2025-05","completed":19,"est_kwh":900,"validated_kwh":300}],
            "top_priority":[{"id":"t9","code":"PRIO-9","name":"Gardu Prioritas","priority_score":88}]}""")
        Ems.masuk("wo.approve")
        tampilkan(Beranda.Varian.EKSEKUTIF)
        tunggu("PRIORITAS TERATAS")
        // The only 9 in the payload is validated_count, and 9 of 12 is 75%.
        ada("9 dari 12 · 75%")
        ada("45 · belum ada target")
        // Numbers use dots as thousand separators, so 1500 becomes "1.500".
        ada("1.500 · belum ada target")
        ada("4.800 kWh · Rp 7.200.000")
        ada("1.500 kWh · Rp 2.250.000")
        ada("30 total · 21 normal · 3 overload")
        ada("6 selesai dari 14 · 2 lewat tenggat")
        // Month "2025-05" is shown as "Mei 2025".
        ada("Mei 2025")
        ada("19 ukur · 900 / 300 kWh")
        ada("RINGKASAN OPERASIONAL", 0)
        // The executive variant has no "Semua" filter card.
        assertTrue(rule.onAllNodesWithText("Semua", substring = true).fetchSemanticsNodes().isEmpty())
        ketuk("gardu_PRIO-9" to "kode PRIO-9")
    }

    @Test fun luringTetapMenampilkanDataTerakhirDanMengatakannya() {
        Ems.masuk("wo.approve")
        // Executive data is pre-filled as if from an earlier load. The 503 then makes the refresh
        // fail, so the old figures must stay on screen, with the missing overdue count shown as 0.
        GarduRepository.eksekutif.value = EmsEksekutif(work_orders = EmsEksPekerjaan(total = 14, completed = 6))
        Ems.on("GET /api/dashboard/executive", "{}", 503)
        tampilkan(Beranda.Varian.EKSEKUTIF)
        tunggu("pembaruan gagal")
        ada("6 selesai dari 14 · 0 lewat tenggat")
    }
}
