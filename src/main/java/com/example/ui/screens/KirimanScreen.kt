package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.BerkasAman
import com.example.data.GarduRepository
import com.example.data.PendingOp
import com.example.data.RiwayatKirim
import com.example.data.StatusSinkron
import com.example.data.SyncQueue
import com.example.ui.theme.errorRed
import com.example.ui.theme.onSurface
import com.example.ui.theme.onSurfaceVariant
import com.example.ui.theme.primaryBlue
import com.example.ui.theme.safeGreen
import com.example.ui.theme.safeGreenContainer
import com.example.ui.theme.surfaceContainerHigh
import com.example.ui.theme.surfaceContainerLowest
import com.example.ui.theme.warningAmber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Status pengiriman: ringkasan jaringan, riwayat pengukuran, lalu antrean
 * yang masih tersimpan di ponsel.
 */
@Composable
fun KirimanScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Berlangganan agar layar diperbarui dengan sendirinya tanpa petugas
    // perlu menekan apa pun.
    val pending by SyncQueue.pendingCount.collectAsState()
    val riwayatVersi by RiwayatKirim.versi.collectAsState()
    val vps by GarduRepository.isVpsConnected.collectAsState()
    val ringkasan by GarduRepository.lastSyncMessage.collectAsState()
    val berkasRusak by BerkasAman.rusak.collectAsState()
    var sedangCoba by remember { mutableStateOf(false) }
    var buangTarget by remember { mutableStateOf<PendingOp?>(null) }

    // Dibaca ulang setiap kali jumlah antrean atau versi riwayat berubah.
    val antrean = remember(pending) { SyncQueue.snapshot() }
    val riwayat = remember(riwayatVersi) { RiwayatKirim.semua() }
    // Derived on every recomposition from the remembered history, so the header count always
    // matches the rows shown.
    val menunggu = riwayat.count { it.status == StatusSinkron.MENUNGGU }
    // Photo size is recomputed under the same key as the queue snapshot, so both stay consistent
    // with each other.
    val bytesFoto = remember(pending) { GarduRepository.ukuranFotoAntrean() }

    Scaffold(
        topBar = {
            Surface(color = surfaceContainerLowest, shadowElevation = 2.dp) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    IconButton(onClick = onBack, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali")
                    }
                    Column {
                        Text(
                            "Kiriman",
                            fontSize = 16.sp, color = onSurface, fontWeight = FontWeight.Bold,
                        )
                        // The order matters: history entries still waiting take priority over the
                        // raw queue count, and the "all delivered" text appears only when both are
                        // zero.
                        val ringkas = when {
                            menunggu > 0 -> "$menunggu data menunggu sinkronisasi"
                            pending > 0 -> "$pending kiriman tersimpan di ponsel, belum sampai EMS"
                            else -> "Semua pekerjaan sudah sampai di EMS"
                        }
                        Text(ringkas, fontSize = 11.sp, color = onSurfaceVariant)
                    }
                }
            }
        },
        bottomBar = {
            // Hilang begitu tidak ada kiriman yang tertahan.
            if (pending > 0) {
                Surface(color = surfaceContainerLowest, shadowElevation = 8.dp) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Disabled while an attempt is running so repeated taps do not start
                        // overlapping send attempts.
                        Button(
                            onClick = {
                                sedangCoba = true
                                scope.launch { kirimSekarang { sedangCoba = it } }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                            enabled = !sedangCoba,
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = primaryBlue),
                        ) {
                            if (sedangCoba) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = MaterialTheme.colorScheme.onPrimary,
                                    strokeWidth = 2.dp,
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("Mencoba mengirim…", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            } else {
                                Icon(Icons.Default.CloudUpload, null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                                Text("Coba Kirim Sekarang", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        Text(
                            "Tidak perlu ditunggu — kiriman berangkat sendiri saat ada jaringan, walau aplikasi ditutup.",
                            fontSize = 10.sp, color = onSurfaceVariant, lineHeight = 14.sp,
                        )
                    }
                }
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding)
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // ── Ringkasan jaringan: apakah EMS kelihatan dari sini ─────────
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (vps) safeGreenContainer else surfaceContainerHigh)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(
                            if (vps) Icons.Default.CloudDone else Icons.Default.CloudOff,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = if (vps) safeGreen else warningAmber,
                        )
                        Text(
                            if (vps) "EMS terjangkau" else "EMS belum terjangkau",
                            fontSize = 12.sp,
                            color = if (vps) safeGreen else onSurface,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(
                        when {
                            pending == 0 -> "Tidak ada pekerjaan yang tertahan di ponsel ini."
                            else -> {
                                // Integer division truncates, so under 1 MB shows as "0 MB" while
                                // bytesFoto is still positive; for example 3,500,000 bytes gives 3
                                // MB.
                                val mb = bytesFoto / 1024 / 1024
                                "$pending kiriman tersimpan di ponsel" +
                                    (if (bytesFoto > 0) " ($mb MB foto)" else "") +
                                    ". Data ini TIDAK hilang saat aplikasi ditutup atau ponsel dimatikan."
                            }
                        },
                        fontSize = 11.sp, color = onSurfaceVariant, lineHeight = 16.sp,
                    )
                    // The last-sync line is omitted entirely while the message is null.
                    ringkasan?.let {
                        Text("Terakhir: $it", fontSize = 10.5.sp, color = onSurfaceVariant, lineHeight = 15.sp)
                    }
                }
            }

            // The damaged-files card appears only while BerkasAman reports names, and lists each
            // one.
            if (berkasRusak.isNotEmpty()) {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(errorRed.copy(alpha = 0.10f))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(Icons.Default.ReportProblem, null, modifier = Modifier.size(18.dp), tint = errorRed)
                            Text("Ada simpanan yang tidak terbaca", fontSize = 12.sp, color = errorRed, fontWeight = FontWeight.Bold)
                        }
                        berkasRusak.forEach { nama ->
                            Text("• $nama", fontSize = 11.sp, color = onSurface, lineHeight = 16.sp)
                        }
                        Text(
                            "Salinannya disimpan terpisah di ponsel, tidak dihapus. Kiriman lain tidak terpengaruh.",
                            fontSize = 10.sp, color = onSurfaceVariant, lineHeight = 14.sp,
                        )
                    }
                }
            }

            item {
                Text("Riwayat pengukuran", fontSize = 12.sp, color = onSurfaceVariant, fontWeight = FontWeight.Bold)
            }

            if (riwayat.isEmpty()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Belum ada data yang dikirim dari ponsel ini.",
                            fontSize = 12.sp, color = onSurfaceVariant,
                        )
                    }
                }
            } else {
                // Rows whose kunci is blank fall back to garduCode plus submission time as the
                // key; two blank-key entries for the same gardu submitted in the same millisecond
                // would collide, and LazyColumn requires unique keys.
                items(riwayat, key = { it.kunci.ifBlank { "${it.garduCode}-${it.diserahkan}" } }) { entri ->
                    BarisPengukuran(entri)
                }
            }

            // ── Antrean yang masih tersimpan di ponsel ─────────────────────
            // Ditampilkan setelah riwayat, dengan tombol untuk membuangnya.
            if (antrean.isNotEmpty()) {
                item {
                    Text("Masih di antrean", fontSize = 12.sp, color = onSurfaceVariant, fontWeight = FontWeight.Bold)
                }
                // Queue rows are keyed by id, so a row keeps its place and state when earlier
                // items are removed.
                items(items = antrean, key = { it.id }) { op ->
                    BarisAntrean(op) { buangTarget = op }
                }
            }
        }
    }

    // Discarding goes through a confirmation because the removed item is never delivered and the
    // measurement must be repeated in the field; dismissing or cancelling only clears the target.
    buangTarget?.let { op ->
        AlertDialog(
            onDismissRequest = { buangTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        GarduRepository.buangKiriman(op.id)
                        buangTarget = null
                    },
                ) {
                    Text("Buang", color = errorRed, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { buangTarget = null }) {
                    Text("Batal")
                }
            },
            icon = { Icon(Icons.Default.ReportProblem, null, tint = errorRed) },
            title = { Text("Buang kiriman ini?", fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "${op.label} akan dihapus dari ponsel dan TIDAK akan pernah sampai ke EMS. " +
                        "Pengukuran gardu ${op.code} harus diulang dari awal di lapangan. " +
                        "Buang hanya kalau kamu memang ingin membatalkannya.",
                    fontSize = 12.sp, color = onSurfaceVariant, lineHeight = 17.sp,
                )
            },
            containerColor = surfaceContainerLowest,
        )
    }
}

/**
 * Baris satu kiriman di antrean, dengan tombol untuk membuangnya.
 */
@Composable
internal fun BarisAntrean(op: PendingOp, onBuang: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceContainerLowest),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank gardu code is shown as "-" so the row header never collapses to empty.
                Text(
                    op.code.ifBlank { "-" },
                    fontSize = 13.sp, color = onSurface, fontWeight = FontWeight.Bold,
                )
                Text(umur(op.createdAt), fontSize = 10.sp, color = onSurfaceVariant)
            }
            Text(GarduRepository.ringkasKiriman(op), fontSize = 11.sp, color = onSurfaceVariant, lineHeight = 16.sp)
            // Alasan terakhir kenapa belum berhasil.
            if (op.terakhirGagal.isNotBlank()) {
                Text(
                    "Belum berhasil (percobaan ke-${op.percobaan}): ${op.terakhirGagal}",
                    fontSize = 10.5.sp, color = warningAmber, lineHeight = 15.sp,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = onBuang,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                ) {
                    Text("Buang", fontSize = 11.sp, color = errorRed)
                }
            }
        }
    }
}

/**
 * Baris satu pengukuran. Warnanya menandakan status: amber = masih di ponsel,
 * hijau = diterima EMS, merah = ditolak/dibatalkan.
 */
@Composable
internal fun BarisPengukuran(entri: RiwayatKirim.Entri) {
    // The when expressions here cover every StatusSinkron value without else, so adding a status
    // forces these branches to be updated.
    val warna = when (entri.status) {
        StatusSinkron.MENUNGGU -> warningAmber
        StatusSinkron.TERSINKRON -> safeGreen
        StatusSinkron.DITOLAK, StatusSinkron.BATAL -> errorRed
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = when (entri.status) {
                StatusSinkron.TERSINKRON -> surfaceContainerHigh
                StatusSinkron.MENUNGGU -> surfaceContainerLowest
                StatusSinkron.DITOLAK, StatusSinkron.BATAL -> surfaceContainerLowest
            },
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (entri.status == StatusSinkron.MENUNGGU) 1.dp else 0.dp,
        ),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${entri.garduCode} · ${jamUkur(entri.diukur, entri.diserahkan)}",
                    fontSize = 13.sp, color = onSurface, fontWeight = FontWeight.Bold,
                )
                if (entri.tiket.isNotBlank()) {
                    Text(entri.tiket, fontSize = 10.sp, color = onSurfaceVariant, fontFamily = FontFamily.Monospace)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(warna.copy(alpha = 0.14f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text(
                        "Status: ${entri.status.label}",
                        fontSize = 11.sp, color = warna, fontWeight = FontWeight.Bold,
                    )
                }
                // The offline-queue label is hidden while still waiting, since the waiting text
                // below already says the item is on the phone.
                if (entri.lewatAntrean && entri.status != StatusSinkron.MENUNGGU) {
                    Text("lewat antrean luring", fontSize = 10.sp, color = onSurfaceVariant)
                }
            }
            when (entri.status) {
                StatusSinkron.MENUNGGU -> {
                    Text(
                        "Tersimpan di ponsel sejak ${jam(entri.diserahkan)}" +
                            (if (entri.percobaan > 0) " • dicoba ${entri.percobaan}× (terakhir ${jam(entri.terakhirCoba)})" else "") +
                            ". Berangkat sendiri saat ada jaringan.",
                        fontSize = 11.sp, color = onSurfaceVariant, lineHeight = 16.sp,
                    )
                }
                StatusSinkron.TERSINKRON -> {
                    // Load is formatted with Locale.US so the decimal separator is always a dot,
                    // regardless of the Indonesian locale used for dates; for example 12.345
                    // becomes "12.3".
                    val beban = entri.pembebananPct?.let { " • beban ${"%.1f".format(Locale.US, it)}%" } ?: ""
                    Text(
                        "Diterima EMS ${jam(entri.diterima)}$beban" +
                            (if (entri.lewatAntrean && (entri.diterima - entri.diserahkan) > 60_000L)
                                " • menunggu jaringan ${selisih(entri.diserahkan, entri.diterima)}" else ""),
                        fontSize = 11.sp, color = onSurfaceVariant, lineHeight = 16.sp,
                    )
                }
                // Rejected and cancelled rows have no detail line here; their reason comes from
                // the block below.
                StatusSinkron.DITOLAK, StatusSinkron.BATAL -> {}
            }
            // Reasons are not shown for accepted entries; for waiting ones they are prefixed and
            // amber, for rejected or cancelled ones shown as-is in red.
            if (entri.alasan.isNotBlank() && entri.status != StatusSinkron.TERSINKRON) {
                Text(
                    if (entri.status == StatusSinkron.MENUNGGU) "Belum berhasil: ${entri.alasan}" else entri.alasan,
                    fontSize = 10.5.sp,
                    color = if (entri.status == StatusSinkron.MENUNGGU) warningAmber else errorRed,
                    lineHeight = 15.sp,
                )
            }
            // Barisnya masih terbaca, tapi petugas perlu tahu angkanya tidak
            // sah — jangan sampai "diterima EMS" disalahpahami sebagai
            // "diterima dan dipakai".
            if (entri.mutu == "invalid") {
                Text(
                    "Ditandai TIDAK SAH oleh EMS — barisnya tersimpan tapi tidak dipakai menghitung susut.",
                    fontSize = 10.5.sp, color = errorRed, lineHeight = 15.sp,
                )
            }
            // Pengukuran yang berangkat dengan kolom kosong.
            if (entri.kolomKosong.isNotEmpty()) {
                Text(
                    "Berangkat dengan kolom kosong: ${entri.kolomKosong.joinToString(", ")}",
                    fontSize = 10.5.sp, color = warningAmber, lineHeight = 15.sp,
                )
            }
        }
    }
}

/**
 * Formats the measured time, preferring the ISO text when it holds at least "yyyy-MM-dd'T'HH:mm"
 * (16 characters); only those first 16 characters are parsed, so seconds, fractions and any zone
 * suffix are ignored and the wall-clock time is shown as written. If the text is shorter, fails to
 * parse or parses to null, the submission timestamp is shown instead.
 */
private fun jamUkur(iso: String, cadangan: Long): String {
    if (iso.length >= 16) {
        // A parse failure is swallowed here so that a malformed timestamp falls through to the
        // fallback rather than breaking the list row.
        runCatching {
            val p = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
            val d = p.parse(iso.take(16))
            // The early return leaves the function from inside the runCatching block; only when
            // this line is not reached does the fallback below run.
            if (d != null) return SimpleDateFormat("d MMM HH:mm", Locale("id", "ID")).format(d)
        }
    }
    return jam(cadangan)
}

private fun jam(ms: Long): String = SimpleDateFormat("d MMM HH:mm", Locale("id", "ID")).format(Date(ms))

/**
 * Age relative to the device clock at the moment of composition; the text is not refreshed on its
 * own while the screen stays open.
 */
private fun umur(ms: Long): String = selisih(ms, System.currentTimeMillis()) + " lalu"

/**
 * Rounds the gap down to whole minutes and then to the largest fitting unit, with no remainder: 59
 * minutes gives "59 menit", 150 minutes gives "2 jam", 1500 minutes gives "1 hari". A reversed
 * range (sampai before dari, e.g. a device clock set back) is clamped to zero and reads "baru
 * saja".
 */
private fun selisih(dari: Long, sampai: Long): String {
    val menit = ((sampai - dari) / 60_000).coerceAtLeast(0)
    return when {
        menit < 1 -> "baru saja"
        menit < 60 -> "$menit menit"
        menit < 60 * 24 -> "${menit / 60} jam"
        else -> "${menit / (60 * 24)} hari"
    }
}
