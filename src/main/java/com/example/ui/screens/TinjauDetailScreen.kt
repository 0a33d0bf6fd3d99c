package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.GarduRepository
import com.example.data.RuangUkur
import com.example.data.TinjauTim
import com.example.data.api.EmsPengukuranDetail
import com.example.data.api.EmsPengukuranSaya
import com.example.ocr.PenafsirAngka
import com.example.ui.theme.errorRed
import com.example.ui.theme.onSurface
import com.example.ui.theme.onSurfaceVariant
import com.example.ui.theme.safeGreen
import com.example.ui.theme.surfaceContainerHigh
import com.example.ui.theme.surfaceContainerLowest
import com.example.ui.theme.warningAmber
import kotlinx.coroutines.launch

/**
 * Satu pengukuran untuk ditinjau: bacaan, tanda mutu, foto, dan bacaan mesin. Bila boleh
 * memvalidasi, pengukuran diterima atau ditolak dengan catatan.
 */
@Composable
fun TinjauDetailScreen(id: String, canTinjau: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var detail by remember(id) { mutableStateOf<EmsPengukuranDetail?>(null) }
    var memuat by remember(id) { mutableStateOf(true) }
    var galat by remember(id) { mutableStateOf<String?>(null) }
    // null = dialog tertutup; true = menolak, false = menerima.
    var menolak by remember { mutableStateOf<Boolean?>(null) }
    var catatan by remember { mutableStateOf("") }
    var sibuk by remember { mutableStateOf(false) }
    var galatKeputusan by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(id) {
        val hasil = GarduRepository.muatDetailPengukuran(id)
        detail = hasil.data
        galat = hasil.pesan
        memuat = false
    }

    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, content = ComposableSingletonsTimScreenKt.ikonKembali)
            Column(Modifier.weight(1f)) {
                Text("Tinjau pengukuran", color = onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                detail?.let { d ->
                    Text(
                        listOfNotNull(d.transformer_code, d.transformer_name, d.unit_name).joinToString(" · "),
                        color = onSurfaceVariant, fontSize = 11.sp,
                    )
                }
            }
        }
        val d = detail
        when {
            d == null && memuat -> Memuat("Memuat pengukuran…")
            d == null -> Keterangan(galat ?: "Pengukuran belum bisa dimuat.")
            else -> {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item { RincianTinjau(d) }
                    if (!d.quality_flags.isNullOrEmpty()) item {
                        KotakTinjau("Tanda mutu") {
                            d.quality_flags.forEach { t ->
                                Text(
                                    "• ${t.message ?: "-"}" + (t.field?.let { " ($it)" } ?: ""),
                                    fontSize = 11.sp, lineHeight = 16.sp,
                                    color = if (t.severity == "error") errorRed else warningAmber,
                                )
                            }
                        }
                    }
                    val foto = d.photos.orEmpty().filter { it.file_path != null }
                    if (foto.isNotEmpty()) item {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(foto, key = { it.id }) { f ->
                                val label = TinjauTim.labelSlot(f.field_slot)
                                Column(Modifier.width(120.dp)) {
                                    AsyncImage(
                                        model = GarduRepository.urlFoto(f.file_path!!),
                                        contentDescription = label,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.size(120.dp).clip(RoundedCornerShape(8.dp)).background(surfaceContainerHigh),
                                    )
                                    Text(label, color = onSurfaceVariant, fontSize = 10.sp, maxLines = 2)
                                }
                            }
                        }
                    }
                    if (!d.reads.isNullOrEmpty()) item {
                        KotakTinjau("Bacaan mesin") {
                            d.reads.forEach { r ->
                                val nilai = r.chosen_value?.let(PenafsirAngka::tulisAngka) ?: "-"
                                val koreksi = r.corrected_value?.let { " → ${PenafsirAngka.tulisAngka(it)}" } ?: ""
                                Baris(
                                    TinjauTim.labelSlot(r.field_slot),
                                    "$nilai$koreksi" + (r.source?.let { " · $it" } ?: ""),
                                    valueColor = if (r.anomaly != null) warningAmber else onSurface,
                                )
                                r.anomaly?.let { Text(it, fontSize = 10.5.sp, color = warningAmber) }
                            }
                        }
                    }
                }
                if (canTinjau) {
                    Row(
                        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        OutlinedButton(
                            onClick = { catatan = ""; galatKeputusan = null; menolak = true },
                            modifier = Modifier.weight(1f).height(48.dp),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = errorRed),
                            content = ComposableSingletonsTimScreenKt.isiTombolTolak,
                        )
                        Button(
                            onClick = { catatan = ""; galatKeputusan = null; menolak = false },
                            modifier = Modifier.weight(1f).height(48.dp),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = safeGreen),
                            content = ComposableSingletonsTimScreenKt.isiTombolTerima,
                        )
                    }
                }
            }
        }
    }

    val m = menolak
    val d = detail
    if (m != null && d != null) {
        val wajib = TinjauTim.catatanWajib(m, !d.quality_flags.isNullOrEmpty())
        AlertDialog(
            onDismissRequest = { if (!sibuk) menolak = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        sibuk = true
                        galatKeputusan = null
                        scope.launch {
                            putuskanPengukuranTim(d, m, catatan, { err ->
                                sibuk = false
                                galatKeputusan = err
                                if (err == null) menolak = null
                            }, context, onBack)
                        }
                    },
                    enabled = !sibuk && (!wajib || catatan.isNotBlank()),
                    modifier = Modifier.testTag("btn_putuskan"),
                ) {
                    Text(if (m) "Tolak" else "Terima", color = if (m) errorRed else safeGreen, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { menolak = null }, enabled = !sibuk, content = ComposableSingletonsTimScreenKt.isiTombolBatalKeputusan)
            },
            title = { Text(if (m) "Tolak pengukuran?" else "Terima pengukuran?", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = catatan,
                        onValueChange = { catatan = it },
                        label = { Text(if (wajib) "Catatan (wajib)" else "Catatan (opsional)") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    galatKeputusan?.let { Text(it, fontSize = 11.sp, color = errorRed, lineHeight = 16.sp) }
                }
            },
            containerColor = surfaceContainerLowest,
        )
    }
}

/** Petugas, waktu, status validasi, dan bacaan arus/tegangan. */
@Composable
private fun RincianTinjau(d: EmsPengukuranDetail) {
    val status = RuangUkur.status(EmsPengukuranSaya(d.id, status_tinjau = d.status_tinjau, validation_status = d.validation_status))
    KotakTinjau("Pengukuran") {
        Baris("Petugas", d.measured_by_name ?: "Tanpa nama")
        Baris("Waktu ukur", waktuTim(d.measured_at))
        Baris("Status", status.label, valueColor = when (status) {
            RuangUkur.StatusTinjau.DITERIMA -> safeGreen
            RuangUkur.StatusTinjau.DITOLAK -> errorRed
            else -> warningAmber
        })
        d.validation_note?.takeIf { it.isNotBlank() }?.let {
            Baris("Catatan tinjau", it + (d.validated_by_name?.let { n -> " ($n)" } ?: ""))
        }
        d.notes?.takeIf { it.isNotBlank() }?.let { Baris("Catatan petugas", it) }
        listOf(
            "Arus R" to d.i_r, "Arus S" to d.i_s, "Arus T" to d.i_t, "Arus N" to d.i_n,
        ).forEach { (label, v) -> v?.let { Baris(label, "${PenafsirAngka.tulisAngka(it)} A") } }
        listOf("Tegangan R" to d.v_r, "Tegangan S" to d.v_s, "Tegangan T" to d.v_t)
            .forEach { (label, v) -> v?.let { Baris(label, "${PenafsirAngka.tulisAngka(it)} V") } }
        Baris("Beban", persenTim(d.loading_pct))
        Baris("Tidak seimbang", persenTim(d.unbalance_pct))
    }
}

@Composable
private fun KotakTinjau(judul: String, isi: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surfaceContainerLowest)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(judul, fontSize = 12.sp, color = onSurfaceVariant, fontWeight = FontWeight.Bold)
        isi()
    }
}
