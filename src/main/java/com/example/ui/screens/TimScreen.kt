/*
 * Builds the team screen: a header with the work unit, a tab row for reviewers, and one lazy list
 * whose rows depend on the active tab and on load state. The review queue comes from the
 * GarduRepository.antreanTinjau flow and is filled by muatAntreanTinjau only when canTinjau is
 * true. Regional measurements are loaded once through muatPengukuranWilayah, then summarised per
 * officer by TinjauTim.kinerjaPerPetugas. TinjauTim.calonTerimaMassal picks bulk-accept
 * candidates, and a confirmation dialog hands them to terimaMassalTim together with the two shared
 * flags so the coroutine can end the busy state and close the dialog. The remaining functions draw
 * rows and notes, and format percentages and times.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.GarduRepository
import com.example.data.RuangUkur
import com.example.data.SaringGardu
import com.example.data.TinjauTim
import com.example.data.api.EmsPengukuranSaya
import com.example.ui.theme.errorRed
import com.example.ui.theme.onSurface
import com.example.ui.theme.onSurfaceVariant
import com.example.ui.theme.primaryBlue
import com.example.ui.theme.safeGreen
import com.example.ui.theme.surfaceContainer
import com.example.ui.theme.surfaceContainerLowest
import com.example.ui.theme.warningAmber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Ruang tim: antrean tinjauan wilayah (bila boleh memvalidasi) dan kinerja petugas 30 hari.
 * Pengguna yang hanya boleh membaca laporan melihat bagian Kinerja saja.
 */
@Composable
fun TimScreen(canTinjau: Boolean, onTinjau: (String) -> Unit) {
    // Read here because terimaMassalTim runs inside a coroutine, where composition locals cannot
    // be read.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the queue has not been loaded yet; every emission of the flow recomposes the
    // screen.
    val antrean by GarduRepository.antreanTinjau.collectAsState()
    val unitKerja by GarduRepository.unitKerja.collectAsState()
    // Users who cannot review start on performance and never see the tab row. So for canTinjau
    // false, the performance load starts on the first composition.
    var tabKinerja by remember { mutableStateOf(!canTinjau) }
    // Starts true so that a null queue in the first frame shows the loading row rather than the
    // not-loaded note.
    var memuatAntrean by remember { mutableStateOf(true) }
    var galatAntrean by remember { mutableStateOf<String?>(null) }
    var wilayah by remember { mutableStateOf<List<EmsPengukuranSaya>?>(null) }
    var memuatKinerja by remember { mutableStateOf(true) }
    var galatKinerja by remember { mutableStateOf<String?>(null) }
    // Kept as plain MutableState objects rather than delegated vars so that terimaMassalTim can
    // receive them and reset them itself.
    val konfirmasiMassal = remember { mutableStateOf(false) }
    val sibukMassal = remember { mutableStateOf(false) }

    // Keyed on canTinjau, so it runs again if that permission changes; nothing is loaded for
    // non-reviewers.
    LaunchedEffect(canTinjau) {
        if (canTinjau) {
            // A non-null message is later shown as a stale-data note above whatever queue is
            // already held.
            galatAntrean = GarduRepository.muatAntreanTinjau().pesan
            // Cleared whether the load succeeded or not, so a queue that stays null then shows the
            // not-loaded row.
            memuatAntrean = false
        }
    }
    // Kinerja dimuat sekali, saat bagiannya pertama kali tampil.
    LaunchedEffect(tabKinerja) {
        // memuatKinerja makes this a one-shot load: once it is false, switching tabs does not
        // reload. If the tab changes while the load is running, the effect is cancelled and the
        // flag stays true, so the next visit tries again.
        if (tabKinerja && memuatKinerja) {
            val hasil = GarduRepository.muatPengukuranWilayah()
            // On failure the data may be null while the message is kept separately; the branch at
            // the list reads both.
            wilayah = hasil.data
            galatKinerja = hasil.pesan
            memuatKinerja = false
        }
    }
    // Recomputed only when the queue instance changes, and a null queue counts as empty. userName
    // is read but is not a key, so a change to it alone does not recompute the candidates.
    val calonMassal = remember(antrean) { TinjauTim.calonTerimaMassal(antrean.orEmpty(), GarduRepository.userName) }
    // A null wilayah yields an empty summary, which the list shows as the empty-performance row.
    val kinerja = remember(wilayah) { TinjauTim.kinerjaPerPetugas(wilayah.orEmpty()) }

    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
            Text("Tim", color = onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            unitKerja?.let { Text(it, color = onSurfaceVariant, fontSize = 11.sp) }
        }
        if (canTinjau) {
            // Index 0 is the queue and index 1 is performance, mirroring the tabKinerja flag.
            TabRow(selectedTabIndex = if (tabKinerja) 1 else 0, containerColor = surfaceContainerLowest, contentColor = primaryBlue) {
                Tab(
                    selected = !tabKinerja, onClick = { tabKinerja = false },
                    text = { Text("Antrean (${antrean?.size ?: 0})", fontSize = 12.sp) },
                )
                Tab(selected = tabKinerja, onClick = { tabKinerja = true }, text = ComposableSingletonsTimScreenKt.teksTabKinerja)
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A local copy lets the compiler treat the queue as non-null in the else branch, which
            // a delegated property does not allow.
            val daftar = antrean
            // Branch order matters: null while loading shows the loading row, null after loading
            // shows the not-loaded row, and only a loaded list reaches the rows.
            if (!tabKinerja) when {
                daftar == null && memuatAntrean -> item(content = ComposableSingletonsTimScreenKt.itemMemuatAntrean)
                daftar == null -> item(content = ComposableSingletonsTimScreenKt.itemAntreanBelumDimuat)
                else -> {
                    // A load error does not hide the queue: the note is shown and the rows already
                    // held are still listed below it.
                    if (galatAntrean != null) item(content = ComposableSingletonsTimScreenKt.itemAntreanUsang)
                    if (daftar.isEmpty()) item(content = ComposableSingletonsTimScreenKt.itemAntreanKosong)
                    // The bulk-accept button appears only when at least one candidate exists, and
                    // its label shows the candidate count.
                    if (calonMassal.isNotEmpty()) item {
                        Button(
                            onClick = { konfirmasiMassal.value = true },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = safeGreen),
                        ) {
                            Text("Terima semua valid (${calonMassal.size})", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // Returns a per-index row renderer that is called with the item scope. Keys
                    // come from id, so ids must be unique within the queue, as LazyColumn requires
                    // unique keys.
                    val baris = TimScreenItemContent(daftar, onTinjau)
                    items(daftar.size, key = { daftar[it].id }) { baris(this, it) }
                }
            } else when {
                // Loading takes precedence, so neither a stale error nor an empty summary shows
                // until the load finishes.
                memuatKinerja -> item(content = ComposableSingletonsTimScreenKt.itemMemuatKinerja)
                // Muatan gagal: pesan EMS, bukan "belum ada pengukuran".
                wilayah == null && galatKinerja != null -> item { Keterangan(galatKinerja!!) }
                // This also covers a failed load that returned null data without a message.
                kinerja.isEmpty() -> item(content = ComposableSingletonsTimScreenKt.itemKinerjaKosong)
                else -> {
                    item(content = ComposableSingletonsTimScreenKt.itemJudulPerPetugas)
                    val baris = TimScreenKinerjaContent(kinerja)
                    // Keyed by officer name, so names in the summary must be unique.
                    items(kinerja.size, key = { kinerja[it].nama }) { baris(this, it) }
                }
            }
        }
    }

    // Drawn outside the Column, so the dialog overlays the whole screen.
    if (konfirmasiMassal.value) {
        AlertDialog(
            onDismissRequest = { if (!sibukMassal.value) konfirmasiMassal.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        sibukMassal.value = true
                        scope.launch { terimaMassalTim(calonMassal, context, sibukMassal, konfirmasiMassal) }
                    },
                    enabled = !sibukMassal.value,
                    content = ComposableSingletonsTimScreenKt.isiTombolTerima,
                )
            },
            dismissButton = {
                TextButton(onClick = { konfirmasiMassal.value = false }, enabled = !sibukMassal.value, content = ComposableSingletonsTimScreenKt.isiTombolBatalMassal)
            },
            title = { Text("Terima ${calonMassal.size} pengukuran?", fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "Hanya yang antre tanpa tanda mutu dan tanpa bacaan janggal. Pengukuranmu sendiri tidak ikut.",
                    fontSize = 12.sp, color = onSurfaceVariant, lineHeight = 17.sp,
                )
            },
            containerColor = surfaceContainerLowest,
        )
    }
}

/**
 * Satu pengukuran di antrean tinjauan: gardu, petugas, waktu, beban, ketidakseimbangan, tanda mutu
 * dan bacaan janggal.
 */
@Composable
internal fun BarisAntrean(saya: EmsPengukuranSaya, onClick: () -> Unit) {
    // Missing flags count as none, which hides the quality-flag line.
    val tanda = saya.quality_flags.orEmpty()
    // A missing odd-reading count is treated as 0, which hides the red line.
    val janggal = saya.bacaan_janggal ?: 0
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceContainerLowest),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Null parts are dropped before joining. Both null, or a joined result that is
                // blank such as an empty code with a null name, shows "-".
                Text(
                    listOfNotNull(saya.transformer_code, saya.transformer_name).joinToString(" · ").ifBlank { "-" },
                    fontSize = 13.sp, color = onSurface, fontWeight = FontWeight.Bold,
                )
                // Shows nothing when the time cannot be parsed.
                Text(waktuTim(saya.measured_at), fontSize = 10.sp, color = onSurfaceVariant)
            }
            Text(
                "${saya.measured_by_name ?: "Tanpa nama"} · ${RuangUkur.status(saya).label}",
                fontSize = 11.sp, color = onSurfaceVariant,
            )
            Text(
                "Beban ${persenTim(saya.loading_pct)} · Tidak seimbang ${persenTim(saya.unbalance_pct)}",
                fontSize = 11.sp, color = onSurface,
            )
            if (tanda.isNotEmpty()) {
                // Each flag is described by its message, else its field, else "-". Two flags with
                // messages "a" and "b" give "2 tanda mutu: a, b".
                Text(
                    "${tanda.size} tanda mutu: " + tanda.joinToString { it.message ?: it.field ?: "-" },
                    fontSize = 10.5.sp, color = warningAmber, lineHeight = 15.sp,
                )
            }
            if (janggal > 0) {
                // With 3 odd readings out of 12 this reads "3 dari 12 bacaan janggal"; a missing
                // total shows "-" in its place.
                Text(
                    "$janggal dari ${saya.jumlah_bacaan ?: "-"} bacaan janggal",
                    fontSize = 10.5.sp, color = errorRed, lineHeight = 15.sp,
                )
            }
        }
    }
}

/** Ringkasan tinjauan satu petugas dalam 30 hari. */
@Composable
internal fun BarisKinerja(k: TinjauTim.KinerjaPetugas) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceContainerLowest),
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(k.nama, fontSize = 13.sp, color = onSurface, fontWeight = FontWeight.Bold)
                Text(
                    "${k.diterima} diterima · ${k.ditolak} ditolak · ${k.belumDiputus} belum diputus",
                    fontSize = 11.sp, color = onSurfaceVariant,
                )
            }
            // The total is shown large on the right; the weighted column beside it takes the
            // remaining width.
            Text("${k.jumlah}", fontSize = 18.sp, color = primaryBlue, fontWeight = FontWeight.Bold)
        }
    }
}

/** Baris pemuatan: putaran kecil dengan teksnya. */
@Composable
internal fun Memuat(teks: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 16 dp spinner sits centred with the text through the row's spaced-by arrangement.
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = primaryBlue, strokeWidth = 2.dp)
        Text(teks, fontSize = 12.sp, color = onSurfaceVariant)
    }
}

/** Keterangan keadaan daftar (kosong, gagal dimuat, usang). */
@Composable
internal fun Keterangan(teks: String) {
    Text(
        teks,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(surfaceContainer)
            .padding(12.dp),
        fontSize = 12.sp, color = onSurfaceVariant, lineHeight = 17.sp,
    )
}

/**
 * Formats with one decimal and a US locale, so the decimal mark is always a point. For example,
 * 12.345 becomes "12.3%" and null becomes "-".
 */
internal fun persenTim(v: Double?): String = v?.let { "%.1f%%".format(Locale.US, it) } ?: "-"

/** Waktu ukur ISO sebagai "5 Mar 14:30"; kosong bila tak terbaca. */
internal fun waktuTim(iso: String?): String {
    // An unparseable or null time returns an empty string before any formatting.
    val ms = SaringGardu.epochMs(iso) ?: return ""
    // Month abbreviations follow the Indonesian locale, and the time is rendered in the device's
    // default time zone.
    return SimpleDateFormat("d MMM HH:mm", Locale("id", "ID")).format(Date(ms))
}
