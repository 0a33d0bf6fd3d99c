package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.DeviceLocation
import com.example.data.GarduRepository
import com.example.data.MeasurementDraft
import com.example.data.RuangUkur
import com.example.data.SaringGardu
import com.example.data.SyncQueue
import com.example.data.api.EmsPengukuranSaya
import com.example.model.Substation
import com.example.ui.theme.errorRed
import com.example.ui.theme.onSurface
import com.example.ui.theme.onSurfaceVariant
import com.example.ui.theme.primaryBlue
import com.example.ui.theme.safeGreen
import com.example.ui.theme.surfaceContainerLowest
import com.example.ui.theme.warningAmber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tab Ukur: cari gardu untuk diukur, draf yang belum selesai, pengukuran yang ditolak EMS,
 * kiriman yang masih di ponsel, lalu riwayat pengukuran sendiri 30 hari terakhir.
 */
@Composable
fun UkurScreen(onKode: (String) -> Unit, onKiriman: () -> Unit) {
    val context = LocalContext.current
    val substations by GarduRepository.substationsFlow.collectAsState()
    val saya by GarduRepository.pengukuranSaya.collectAsState()
    val pending by SyncQueue.pendingCount.collectAsState()
    var cari by rememberSaveable { mutableStateOf("") }
    var memuat by remember { mutableStateOf(true) }
    var galat by remember { mutableStateOf<String?>(null) }
    // Satu posisi per masuk layar; null (tanpa izin atau GPS) berarti jarak tidak ditulis.
    val fix by produceState<DeviceLocation.Fix?>(null) { value = DeviceLocation.read(context) }
    val sekarangMs = remember { System.currentTimeMillis() }
    // Dibaca ulang tiap kali layar dibuka, mis. sesudah kembali dari lembar ukur.
    val draf = remember { MeasurementDraft.semua() }
    val garduPerKode = remember(substations) { substations.associateBy { it.code } }
    val ulang = remember(saya, garduPerKode) {
        RuangUkur.perluDiukurUlang(saya.orEmpty()) { garduPerKode[it]?.lastMeasuredAt }
    }
    // Gardu tanpa koordinat (0,0) tidak diberi jarak.
    val jarakM: (Substation) -> Double? = { g ->
        fix?.takeUnless { g.lat == 0.0 && g.lng == 0.0 }?.let { DeviceLocation.distanceMeters(it.lat, it.lng, g.lat, g.lng) }
    }
    // Baris gardu baru muncul begitu petugas mengetik; yang terdekat di atas.
    val cocok = remember(substations, cari, fix) {
        val q = cari.trim()
        if (q.isEmpty()) emptyList()
        else SaringGardu.urutkan(
            substations.filter { it.code.contains(q, ignoreCase = true) || it.name.contains(q, ignoreCase = true) },
            SaringGardu.Urutan.JARAK, sekarangMs, jarakM,
        )
    }
    val onUkurUlang: (EmsPengukuranSaya) -> Unit = remember(onKode) { { s -> UkurTransformerAction(s, onKode)() } }

    LaunchedEffect(Unit) {
        galat = GarduRepository.muatPengukuranSaya().pesan
        memuat = false
    }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        OutlinedTextField(
            value = cari,
            onValueChange = { cari = it },
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp).testTag("cari_gardu"),
            placeholder = searchPlaceholder,
            leadingIcon = searchIcon,
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(cocok.size) { i -> GarduRowContent(cocok, sekarangMs, jarakM, onKode).invoke(this, i) }

            if (draf.isNotEmpty()) {
                item { Judul("DRAF BELUM SELESAI", draf.size) }
                items(draf.size) { i -> DraftRowContent(draf, garduPerKode, onKode).invoke(this, i) }
            }

            if (ulang.isNotEmpty()) {
                item { Judul("PERLU DIUKUR ULANG", ulang.size) }
                items(ulang.size) { i -> UkurScreenItem(ulang, onUkurUlang).invoke(this, i) }
            }

            item(content = kirimanHeader)
            item {
                BarisAksi(
                    utama = "Kiriman",
                    sekunder = if (pending > 0) "$pending kiriman tersimpan di ponsel, belum sampai EMS"
                    else "Semua pekerjaan sudah sampai di EMS",
                    teksTombol = "Lihat",
                    warnaTombol = if (pending > 0) warningAmber else primaryBlue,
                    tagTombol = "buka_kiriman",
                    onClick = onKiriman,
                )
            }

            item { Judul("RIWAYAT SAYA · 30 HARI", saya?.size) }
            val daftar = saya
            when {
                // Pemutar hanya selama belum ada baris yang bisa ditampilkan.
                daftar.isNullOrEmpty() && memuat -> item(content = loadingRow)
                daftar == null -> item(content = riwayatFailedText)
                daftar.isEmpty() -> item(content = noMeasurementText)
                else -> {
                    items(daftar.size, key = { daftar[it].id }) { i -> RiwayatRowContent(daftar).invoke(this, i) }
                    // Baris lama tetap tampil bila pembaruan gagal, dengan keterangan di bawahnya.
                    if (galat != null) item(content = staleNoticeText)
                }
            }
        }
    }
}

/**
 * Header of one section; [jumlah], when given, follows the text.
 */
@Composable
internal fun Judul(teks: String, jumlah: Int?) {
    Text(
        if (jumlah == null) teks else "$teks ($jumlah)",
        modifier = Modifier.padding(top = 6.dp),
        color = onSurfaceVariant,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
    )
}

/**
 * One card row: code, a second line, an optional [catatan] and one action button tagged
 * [tagTombol].
 */
@Composable
internal fun BarisAksi(
    utama: String,
    sekunder: String,
    teksTombol: String,
    warnaTombol: Color,
    tagTombol: String,
    catatan: String? = null,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceContainerLowest),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(utama, fontSize = 13.sp, color = onSurface, fontWeight = FontWeight.Bold)
                Text(sekunder, fontSize = 11.sp, color = onSurfaceVariant, lineHeight = 16.sp)
                catatan?.takeIf { it.isNotBlank() }?.let {
                    Text("Catatan validator: $it", fontSize = 10.5.sp, color = onSurface, lineHeight = 15.sp)
                }
            }
            Button(
                onClick = onClick,
                modifier = Modifier.testTag(tagTombol),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = warnaTombol),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            ) {
                Text(teksTombol, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * One of the officer's own measurements, with its review status from [RuangUkur.status].
 */
@Composable
internal fun BarisRiwayatSaya(saya: EmsPengukuranSaya) {
    val status = RuangUkur.status(saya)
    val warna = when (status) {
        RuangUkur.StatusTinjau.DITERIMA -> safeGreen
        RuangUkur.StatusTinjau.DITOLAK -> errorRed
        RuangUkur.StatusTinjau.MENUNGGU, RuangUkur.StatusTinjau.PERLU_TINJAU -> warningAmber
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceContainerLowest),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(saya.transformer_code ?: "-", fontSize = 13.sp, color = onSurface, fontWeight = FontWeight.Bold)
                Text(
                    listOfNotNull(saya.transformer_name, tanggalIso(saya.measured_at)).joinToString(" · "),
                    fontSize = 11.sp, color = onSurfaceVariant,
                )
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(warna.copy(alpha = 0.14f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                Text(status.label, fontSize = 11.sp, color = warna, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Jam dan tanggal sebuah waktu epoch, mis. "14:30, 5 Mar". */
internal fun jamTanggal(ms: Long): String = SimpleDateFormat("HH:mm, d MMM", Locale("id", "ID")).format(Date(ms))

/** Tanggal sebuah waktu ISO, mis. "5 Mar 2024"; tak terbaca menjadi "-". */
internal fun tanggalIso(iso: String?): String =
    SaringGardu.epochMs(iso)?.let { SimpleDateFormat("d MMM yyyy", Locale("id", "ID")).format(Date(it)) } ?: "-"
