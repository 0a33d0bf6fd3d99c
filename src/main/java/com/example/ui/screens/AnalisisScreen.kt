/*
 * Shows the details of one substation identified by kode. Cached data from GarduRepository's flow
 * appears at once, while a LaunchedEffect fetches detail, recent measurements, a load-balancing
 * recommendation and photos from EMS, storing each in its own state. Each displayed value falls
 * back from the latest measurement to the EMS detail to the cached station, and the Nada helpers
 * turn status and imbalance into text colours. All fetched state is keyed on trafoId, so switching
 * stations resets it. The first API error becomes a warning line while the cached data stays
 * visible.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.GarduRepository
import com.example.data.Ketidakseimbangan
import com.example.data.SaringGardu
import com.example.data.api.EmsFotoGardu
import com.example.data.api.EmsMeasurement
import com.example.data.api.EmsRecommendation
import com.example.data.api.EmsTransformer
import com.example.data.api.SubstationStatusAdapter
import com.example.data.callApi
import com.example.data.fetchFotoGardu
import com.example.data.fetchMeasurements
import com.example.data.fetchTransformerDetail
import com.example.data.runRecommendation
import com.example.model.SubstationStatus
import com.example.ui.components.PratinjauFoto
import com.example.ui.theme.errorRed
import com.example.ui.theme.onSurface
import com.example.ui.theme.onSurfaceVariant
import com.example.ui.theme.primaryBlue
import com.example.ui.theme.safeGreen
import com.example.ui.theme.warningAmber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Berapa pengukuran terakhir yang diambil dari EMS. */
private const val JUMLAH_UKUR = 5

/** Warna teks untuk satu [Nada]. */
private fun Nada.warna(): Color = when (this) {
    // Each tone maps to one theme colour; BIASA uses the normal text colour, so neutral values do
    // not stand out.
    Nada.BIASA -> onSurface
    Nada.BAIK -> safeGreen
    Nada.WASPADA -> warningAmber
    Nada.BAHAYA -> errorRed
}

/** Nada ketidakseimbangan menurut [Ketidakseimbangan.tingkat]. */
private fun nadaTimpang(persen: Double): Nada = when (Ketidakseimbangan.tingkat(persen)) {
    "Baik" -> Nada.BAIK
    "Cukup" -> Nada.BIASA
    "Kurang" -> Nada.WASPADA
    else -> Nada.BAHAYA
}

/** Nada beban menurut status gardu dari EMS; status tak diketahui → biasa. */
private fun nadaBeban(status: SubstationStatus?): Nada = when (status) {
    // OVERLOAD is shown in the danger colour. A null status, meaning neither EMS nor the cache
    // supplied one, is neutral rather than good.
    SubstationStatus.OVERLOAD -> Nada.BAHAYA
    SubstationStatus.WARNING -> Nada.WASPADA
    SubstationStatus.NORMAL -> Nada.BAIK
    null -> Nada.BIASA
}

/**
 * Formats with one decimal in Locale.US, so the separator is always a dot; for example, 12.345
 * becomes "12.3", and null becomes "-".
 */
private fun angka(x: Double?): String = x?.let { "%.1f".format(Locale.US, it) } ?: "-"

/**
 * Converts the ISO text to epoch millis through SaringGardu.epochMs and prints it with Indonesian
 * month names; whenever epochMs returns null, the text is "-".
 */
private fun waktuUkur(iso: String?): String =
    SaringGardu.epochMs(iso)?.let { SimpleDateFormat("d MMM yyyy, HH:mm", Locale("id", "ID")).format(Date(it)) } ?: "-"

/**
 * Analisis satu gardu: data induk (dari cadangan, diperbarui dari EMS), pengukuran terakhir,
 * rekomendasi pemerataan beban dan foto gardu. Galat EMS tampil sebagai teks; data cadangan tetap tampil.
 */
@Composable
fun AnalisisScreen(kode: String, onBack: () -> Unit, onUkur: ((String) -> Unit)? = null) {
    val context = LocalContext.current
    val substations by GarduRepository.substationsFlow.collectAsState()
    // The station may be missing from the cache. In that case gardu is null and every fallback to
    // cached data yields nothing.
    val gardu = substations.firstOrNull { it.code == kode }
    // EMS calls use the cached station's id when it is known; otherwise the code itself is passed
    // as the identifier.
    val trafoId = gardu?.id ?: kode
    // Every state here is remembered with trafoId as the key, so opening another station resets
    // the loading flag, results and error instead of showing the previous station's data.
    var memuat by remember(trafoId) { mutableStateOf(true) }
    var detail by remember(trafoId) { mutableStateOf<EmsTransformer?>(null) }
    var riwayat by remember(trafoId) { mutableStateOf<List<EmsMeasurement>>(emptyList()) }
    var rekomendasi by remember(trafoId) { mutableStateOf<EmsRecommendation?>(null) }
    var foto by remember(trafoId) { mutableStateOf<List<EmsFotoGardu>>(emptyList()) }
    var galat by remember(trafoId) { mutableStateOf<String?>(null) }
    // The state object itself, not its value, is handed to the photo item content so that content
    // can set it. A non-null value opens the preview at the bottom of the screen.
    val besar = remember { mutableStateOf<String?>(null) }

    // Runs once per trafoId and is cancelled and restarted if the id changes. listOf evaluates the
    // four calls in order, and each result is written to its state as soon as it returns, so the
    // sections fill in one by one.
    LaunchedEffect(trafoId) {
        with(GarduRepository) {
            val hasil = listOf(
                callApi { fetchTransformerDetail(it, trafoId) }.also { detail = it.isi() },
                callApi { fetchMeasurements(it, trafoId, JUMLAH_UKUR) }.also { riwayat = it.isi<List<EmsMeasurement>>().orEmpty() },
                callApi(runRecommendation(trafoId)).also { rekomendasi = it.isi() },
                // Foto tanpa file_path tak bisa ditampilkan (FotoGarduItemContent memerlukannya).
                callApi { fetchFotoGardu(it, trafoId) }.also { foto = it.isi<List<EmsFotoGardu>>().orEmpty().filter { f -> f.file_path != null } },
            )
            // Only the first non-null error message among the four results is kept. For example,
            // if the detail call succeeds but the measurements call fails, the measurement error
            // is shown.
            galat = hasil.firstNotNullOfOrNull { it.pesan }
        }
        // Loading ends only after all four calls have returned, whether they succeeded or not. The
        // "Memuat…" texts further down depend on this flag.
        memuat = false
    }

    // The first entry is treated as the latest measurement; the remaining entries are listed as
    // history at the end of the measurement box.
    val m = riwayat.firstOrNull()
    // The EMS status text is parsed with the JSON adapter so it maps to the same enum as the
    // cached status. The cached status is used when the detail or its status is missing.
    val status = detail?.status?.let { SubstationStatusAdapter().fromJson(it) } ?: gardu?.status
    // Gardu yang belum pernah diukur menyimpan 0 di cadangan: angka itu tidak ditampilkan.
    val cadangan = gardu?.takeIf { it.lastMeasuredAt != null }
    // Load and imbalance come from the newest measurement first, then from the detail's last
    // values, then from the cache. For example, with no measurement and no detail but a cached
    // loadPercentage of 85 and a set lastMeasuredAt, the screen shows 85.
    val beban = m?.loading_pct ?: detail?.last_loading_pct ?: cadangan?.loadPercentage
    val timpang = m?.unbalance_pct ?: detail?.last_unbalance_pct ?: cadangan?.imbalancePct

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsAnalisisScreenKt.ikonKembali)
            Column(Modifier.weight(1f)) {
                Text(kode, color = onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(detail?.name ?: gardu?.name ?: "", color = onSurfaceVariant, fontSize = 12.sp)
            }
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Kotak("DATA GARDU") {
                Baris("Unit", detail?.unit_name ?: "-")
                Baris("Penyulang", detail?.feeder_name ?: gardu?.feederName ?: "-")
                // Capacity comes from EMS detail, falling back to the cache, and prints with one
                // decimal, for example "250.0 kVA".
                Baris("Kapasitas", (detail?.capacity_kva ?: gardu?.capacityKva)?.let { "${angka(it)} kVA" } ?: "-")
                Baris("Alamat", detail?.address ?: gardu?.address ?: "-")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The route button is disabled while the station is absent from the cache, because
                // bukaRute needs the Substation object.
                OutlinedButton(
                    onClick = { gardu?.let { bukaRute(context, it) } },
                    enabled = gardu != null,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    content = ComposableSingletonsAnalisisScreenKt.isiTombolRute,
                )
                // The measure button appears only when the caller supplies onUkur; otherwise the
                // route button fills the row alone.
                if (onUkur != null) {
                    Button(
                        onClick = { onUkur(kode) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primaryBlue),
                        content = ComposableSingletonsAnalisisScreenKt.isiTombolUkur,
                    )
                }
            }
            // The error text sits above the data boxes, while cached and partial values remain
            // visible below it.
            galat?.let { Text(it, color = warningAmber, fontSize = 12.sp) }
            if (memuat) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = primaryBlue, strokeWidth = 2.dp)
                    Text("Memuat data EMS…", color = onSurfaceVariant, fontSize = 12.sp)
                }
            }

            Kotak("PENGUKURAN TERAKHIR") {
                // The date line uses the EMS measurement together with the measurer's name.
                // Without it, the line uses the cached date, and otherwise says the station was
                // never measured.
                Baris("Diukur", m?.let { "${waktuUkur(it.measured_at)} · ${it.measured_by_name ?: "-"}" } ?: cadangan?.let { waktuUkur(it.lastMeasuredAt) } ?: "Belum pernah diukur")
                // The load colour comes from the station status, not from the percentage. For
                // example, 95% on a NORMAL station is shown green.
                Baris("Beban", beban?.let { "${angka(it)}%" } ?: "-", valueColor = nadaBeban(status).warna())
                // The grade text and the colour both come from Ketidakseimbangan.tingkat applied
                // to the same percentage; with no value the text is "-" in the normal colour.
                Baris(
                    "Ketidakseimbangan",
                    timpang?.let { "${angka(it)}% · ${Ketidakseimbangan.tingkat(it)}" } ?: "-",
                    valueColor = timpang?.let { nadaTimpang(it).warna() } ?: onSurface,
                )
                if (m != null) {
                    Baris("Arus R/S/T/N", "${angka(m.i_r)} / ${angka(m.i_s)} / ${angka(m.i_t)} / ${angka(m.i_n)} A")
                    Baris("Tegangan R/S/T", "${angka(m.v_r)} / ${angka(m.v_s)} / ${angka(m.v_t)} V")
                    // One row per jurusan entry of the measurement; a null list adds none. An
                    // entry without unbalance_pct gets no percentage suffix and the normal colour.
                    m.jurusan.orEmpty().forEach { j ->
                        Baris(
                            "Jurusan ${j.jurusan}",
                            "${angka(j.i_r)} / ${angka(j.i_s)} / ${angka(j.i_t)} / ${angka(j.i_n)} A" +
                                (j.unbalance_pct?.let { " · ${angka(it)}%" } ?: ""),
                            valueColor = j.unbalance_pct?.let { nadaTimpang(it).warna() } ?: onSurface,
                        )
                    }
                    // The THD rows appear when either value is present; the missing one prints as
                    // "-%".
                    if (m.thd_i_avg_pct != null || m.thd_v_max_pct != null) {
                        Baris("THD arus / tegangan", "${angka(m.thd_i_avg_pct)}% / ${angka(m.thd_v_max_pct)}%")
                        // Joins whichever of category and instrument are present; if both are
                        // absent, the value is empty.
                        Baris("Harmonisa", listOfNotNull(m.harmonisa_category, m.harmonic_instrument).joinToString(" · "))
                    }
                }
                // Older measurements get one summary line each. With JUMLAH_UKUR = 5, that is up
                // to four lines when EMS returns five.
                riwayat.drop(1).forEach { r ->
                    Baris(waktuUkur(r.measured_at), "Beban ${angka(r.loading_pct)}% · tidak seimbang ${angka(r.unbalance_pct)}%")
                }
            }

            Kotak("REKOMENDASI PEMERATAAN BEBAN") {
                val r = rekomendasi?.recommendation
                // Without a recommendation, the text tells apart a load still running from a
                // finished load that returned none.
                if (r == null) {
                    Text(
                        if (memuat) "Memuat…" else "Belum ada rekomendasi untuk gardu ini.",
                        color = onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                } else {
                    r.summary?.let { Text(it, color = onSurface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                    Baris("Sebelum", r.before?.let { "${angka(it.unbalance_pct)}%" } ?: "-")
                    // The projected imbalance is always drawn in green, whatever its value.
                    Baris("Proyeksi", r.projected?.let { "${angka(it.unbalance_pct)}%" } ?: "-", valueColor = safeGreen)
                    // Each move shows the from and to phases, the candidate's name and idpel, and
                    // the estimated current, with "-" for any missing part.
                    r.moves.forEach { mv ->
                        Baris(
                            "${mv.from_phase ?: "-"} → ${mv.to_phase ?: "-"}",
                            "${mv.candidate?.name ?: "-"} (${mv.candidate?.idpel ?: "-"}) · ${angka(mv.est_current_a)} A",
                        )
                    }
                    r.caveats.forEach { Text("• $it", color = onSurfaceVariant, fontSize = 11.sp) }
                }
            }

            Kotak("FOTO GARDU") {
                // As in the recommendation box, an empty list shows a loading text while memuat is
                // true and an empty-state text afterwards.
                if (foto.isEmpty()) {
                    Text(if (memuat) "Memuat…" else "Belum ada foto gardu.", color = onSurfaceVariant, fontSize = 12.sp)
                } else {
                    // The item content is rebuilt only when the photo list changes, and it
                    // receives besar so a tapped photo can open the preview.
                    val isi = remember(foto) { FotoGarduItemContent(foto, besar) }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Items are keyed by photo id so the row keeps each item's identity when
                        // the list changes.
                        items(
                            count = foto.size,
                            key = FotoGarduKeyAt({ it.id }, foto),
                            contentType = FotoGarduContentTypeAt(FotoGarduNullContentType, foto),
                        ) { i -> isi(this, i) }
                    }
                }
            }
        }
    }

    // The preview is drawn outside the main column whenever besar holds a path; dismissing it
    // resets besar to null, which removes the preview.
    besar.value?.let { url ->
        PratinjauFoto(jalurFoto = url, judul = "Foto gardu $kode", onDismiss = { besar.value = null })
    }
}
