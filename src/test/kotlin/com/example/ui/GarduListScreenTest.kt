/*
 * Tests the gardu list GarduListScreen over a fixed set of four cached substations. It covers the
 * initial filter, the nearest-first sort driven by a shadowed GPS fix, text search, switching
 * between list and map, opening a detail, and the navigation intent with its toast fallback. The
 * companion gardu builder is also used by other UI tests.
 */
package com.example.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.Ems
import com.example.data.GarduRepository
import com.example.model.Substation
import com.example.model.SubstationStatus
import com.example.ui.screens.GarduListScreen
import com.example.ui.screens.SARINGAN_PERLU_UKUR
import com.example.ui.screens.SARINGAN_SEMUA
import com.example.ui.theme.MyApplicationTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class GarduListScreenTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var app: Application
    /**
     * Holds the code that onKode received.
     */
    private var dibuka: String? = null

    @Before fun siapkan() {
        app = Ems.siapkan()
        // The four gardu are: GD-A, at the user's position, measured 5 days ago; GD-B, measured
        // 200 days ago; GD-C, never measured and without coordinates; and GD-D, measured 3 days
        // ago.
        GarduRepository._substations.value = listOf(
            gardu("GD-A", "Cibabat", SubstationStatus.OVERLOAD, 5, -6.90, 107.60),
            gardu("GD-B", "Cimindi", SubstationStatus.NORMAL, 200, -6.80, 107.50),
            gardu("GD-C", "Leuwigajah", SubstationStatus.WARNING, null),
            gardu("GD-D", "Cibeureum", SubstationStatus.NORMAL, 3, -6.85, 107.55),
        )
    }

    private fun tampil(saringan: String = SARINGAN_SEMUA) =
        rule.setContent { MyApplicationTheme { GarduListScreen(onKode = { dibuka = it }, saringan = saringan) } }

    /**
     * Node texts are read in semantics-tree order, which the nearest-sort check relies on.
     */
    private fun kode() = rule.onAllNodesWithText("GD-", substring = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString() }

    @Test fun saringanCariDanUrutTerdekat() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.90; longitude = 107.60; accuracy = 5f; time = System.currentTimeMillis() },
        )
        // The "needs measuring" filter keeps only GD-B (200 days) and GD-C (never measured). The
        // codes are sorted because only membership is checked.
        tampil(SARINGAN_PERLU_UKUR)
        // Distances appear only after the location is read, so the test waits for a "km" text.
        rule.waitUntil(5000) { rule.onAllNodesWithText("km", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("GD-B", "GD-C"), kode().sorted())
        rule.onNodeWithText("Semua").performClick()
        rule.onNodeWithText("Terdekat").performClick()
        // Tanpa koordinat, jarak tak diketahui → di ekor.
        assertEquals(listOf("GD-A", "GD-D", "GD-B", "GD-C"), kode())
        rule.onNodeWithTag("cari_gardu").performTextReplacement("cib")
        // The lowercase query "cib" matches Cibabat and Cibeureum, so matching ignores case.
        assertEquals(listOf("GD-A", "GD-D"), kode())
        rule.onNodeWithTag("cari_gardu").performTextReplacement("zzz")
        rule.onNodeWithText("Tidak ada gardu yang cocok dengan pencarian atau saringan ini.").assertExists()
    }

    // Area peta di bawah 128 px (jendela pendek, atau papan ketik terbuka): peta tetap terbuka.
    @Config(qualifiers = "w320dp-h300dp")
    @Test fun beralihKePetaDanKembali() {
        tampil()
        rule.onNodeWithContentDescription("Tampilkan peta").performClick()
        rule.onNodeWithTag("peta_gardu").assertExists()
        // The map legend counts the single OVERLOAD gardu as Kritis.
        rule.onNodeWithText("Kritis (1)").assertExists()
        rule.onNodeWithContentDescription("Tampilkan daftar").performClick()
        rule.onNodeWithTag("daftar_gardu").assertExists()
    }

    @Test fun bukaDetailMengirimKode() {
        GarduRepository._substations.value = listOf(gardu("GD-C", "Leuwigajah", SubstationStatus.WARNING, null))
        tampil()
        // A gardu with no last measurement shows "belum pernah diukur".
        rule.onNodeWithText("belum pernah diukur").assertExists()
        rule.onNodeWithText("Buka Detail").performClick()
        assertEquals("GD-C", dibuka)
    }

    @Test fun ruteMembukaPetaAtauToast() {
        GarduRepository._substations.value = listOf(gardu("GD-A", "Cibabat", SubstationStatus.OVERLOAD, 5, -6.9, 107.6))
        tampil()
        rule.onNodeWithContentDescription("Rute Navigasi").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The geo URI puts lat,lng in both the path and the query, labelled with the gardu code.
        assertEquals("geo:-6.9,107.6?q=-6.9,107.6(GD-A)", intent.dataString)
        // From here Robolectric fails activity starts that no activity can handle, so the second
        // tap must fall back to the toast.
        shadowOf(app).checkActivities(true)
        rule.onNodeWithContentDescription("Rute Navigasi").performClick()
        assertEquals("Tidak ada aplikasi peta untuk navigasi", ShadowToast.getTextOfLatestToast())
    }

    companion object {
        /** Gardu uji; [hariLalu] null = belum pernah diukur, koordinat 0,0 = tanpa koordinat. */
        fun gardu(kode: String, nama: String, status: SubstationStatus, hariLalu: Int?, lat: Double = 0.0, lng: Double = 0.0) = Substation(
            id = "id-$kode", code = kode, name = nama, address = "Jl. $nama", distanceKm = 0.0, capacityKva = 200.0,
            loadPercentage = 50.0, status = status, rCurrent = 0.0, sCurrent = 0.0, tCurrent = 0.0, nCurrent = 0.0,
            imbalancePct = 5.0, lastMeasured = "", lat = lat, lng = lng,
            lastMeasuredAt = hariLalu?.let {
                // Goes back hariLalu × 86 400 000 ms; for example, 5 days is 432 000 000 ms before
                // now, formatted in GMT with a literal Z.
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
                    .format(Date(System.currentTimeMillis() - it * 86_400_000L))
            },
        )
    }
}
