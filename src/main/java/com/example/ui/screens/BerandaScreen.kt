/*
 * Builds the home screen as one LazyColumn whose sections depend on the permission variant. Field
 * staff see today's own count, pending uploads, and stations needing attention ordered by
 * distance. Operations staff see work counts, the spread of load and imbalance, and measurement
 * statistics. Executives see target progress, loss impact, station and work-order counts, and a
 * monthly trend. On open it starts a refresh and, for the field variant, reads the device
 * position; all values come from GarduRepository and RiwayatKirim flows. The card composables read
 * those flows themselves and draw nothing while their data is null.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.Beranda
import com.example.data.DeviceLocation
import com.example.data.GarduRepository
import com.example.data.MeasurementDraft
import com.example.data.RiwayatKirim
import com.example.data.SaringGardu
import com.example.data.api.EmsStatistikPengukuran
import com.example.model.Substation
import com.example.model.SubstationStatus
import com.example.ui.theme.errorRed
import com.example.ui.theme.onSurface
import com.example.ui.theme.onSurfaceVariant
import com.example.ui.theme.primaryBlue
import com.example.ui.theme.safeGreen
import com.example.ui.theme.surfaceContainerHigh
import com.example.ui.theme.surfaceContainerLowest
import com.example.ui.theme.warningAmber
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Beranda menurut varian izin: LAPANGAN (pekerjaan petugas hari ini), OPERASIONAL (angka kerja
 * dan sebaran beban wilayah), EKSEKUTIF (target, dampak susut, tren). Saat dibuka menyegarkan data
 * EMS lewat [GarduRepository.segarkanBeranda]; selama memuat atau luring yang sudah ada tetap
 * tampil dan layar mengatakannya. Kartu hitungan membuka tab Gardu tersaring lewat [onSaring]
 * dengan kunci saringan daftar gardu ([SARINGAN_SEMUA] dst. dari GarduListScreen).
 */
@Composable
fun BerandaScreen(
    varian: Beranda.Varian,
    onGoUkur: (() -> Unit)?,
    onUkurKiriman: (() -> Unit)?,
    onSaring: (String) -> Unit,
    onKode: (String) -> Unit,
    onTim: (() -> Unit)?,
) {
    val context = LocalContext.current
    // null = penyegaran masih berjalan; selainnya hasil penyegaran saat layar dibuka.
    var segar by remember { mutableStateOf<Boolean?>(null) }
    // The refresh runs each time the screen enters composition. Its Boolean result only drives the
    // status line at the top; the numbers come from the flows collected below.
    LaunchedEffect(Unit) { segar = GarduRepository.segarkanBeranda() }
    // Posisi perangkat hanya untuk mengurutkan gardu perhatian petugas lapangan.
    var posisi by remember { mutableStateOf<DeviceLocation.Fix?>(null) }
    // The position is read only for LAPANGAN, and again whenever the variant changes. Other
    // variants keep null, so jarakM returns null for every station.
    LaunchedEffect(varian) { if (varian == Beranda.Varian.LAPANGAN) posisi = DeviceLocation.read(context) }

    val pengukuranSaya by GarduRepository.pengukuranSaya.collectAsState()
    val substations by GarduRepository.substationsFlow.collectAsState()
    val jumlahMenunggu by RiwayatKirim.jumlahMenunggu.collectAsState()
    val operasional by GarduRepository.operasional.collectAsState()
    val dashboard by GarduRepository.dashboard.collectAsState()
    val statistik by GarduRepository.statistik.collectAsState()
    val eksekutif by GarduRepository.eksekutif.collectAsState()
    // The draft count is read once, on first composition, and does not follow changes while the
    // screen stays open.
    val jumlahDraf = remember { MeasurementDraft.semua().size }
    // sekarang is taken anew on every recomposition and used for the "today" counts and the
    // days-since texts.
    val sekarang = System.currentTimeMillis()
    // Recomputed only when the stations or the position change, so the list keeps the sekarang of
    // that computation until one of them changes.
    val perhatian = remember(substations, posisi) {
        val p = posisi
        // Gardu tanpa koordinat (0,0) tidak berjarak dan turun ke ekor urutan.
        Beranda.garduPerhatian(substations, sekarang, jarakM = { s ->
            if (p == null || (s.lat == 0.0 && s.lng == 0.0)) null else DeviceLocation.distanceMeters(p.lat, p.lng, s.lat, s.lng)
        })
    }
    // Tells whether the current variant already has loaded data to show; OPERASIONAL counts as
    // loaded if either of its two sources is present.
    val adaData = when (varian) {
        Beranda.Varian.LAPANGAN -> pengukuranSaya != null
        Beranda.Varian.OPERASIONAL -> operasional != null || dashboard != null
        Beranda.Varian.EKSEKUTIF -> eksekutif != null
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).testTag("beranda"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The status line disappears only after a successful refresh. While refreshing (null) or
        // after a failure (false), one of four texts is chosen; for example, segar = false with
        // adaData true says the numbers come from the previous load. Only the failure case is
        // amber.
        if (segar != true) item {
            Text(
                when {
                    segar == null && !adaData -> "Memuat data EMS…"
                    segar == null -> "Memperbarui… angka di bawah dari muatan sebelumnya."
                    adaData -> "Angka di bawah dari muatan sebelumnya; pembaruan gagal (luring?)."
                    else -> "Data Beranda belum bisa dimuat — butuh sambungan ke EMS."
                },
                color = if (segar == false) warningAmber else onSurfaceVariant, fontSize = 11.sp,
            )
        }
        when (varian) {
            Beranda.Varian.LAPANGAN -> {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The count comes from Beranda.diukurHariIni against sekarang; until
                        // pengukuranSaya loads, the card shows an en dash.
                        KartuAngka("Diukur hari ini", pengukuranSaya?.let { "${Beranda.diukurHariIni(it, sekarang)}" } ?: "–", tag = "diukur_hari_ini")
                        // The pending count turns amber when anything is waiting to be sent. The
                        // card can be tapped only if onUkurKiriman is given.
                        KartuAngka(
                            "Menunggu kirim", "$jumlahMenunggu", keterangan = "$jumlahDraf draf di ponsel",
                            warna = if (jumlahMenunggu > 0) warningAmber else onSurface, tag = "kartu_kiriman", onClick = onUkurKiriman,
                        )
                    }
                }
                // The measure button is added only when a callback is supplied.
                onGoUkur?.let { ukur ->
                    item {
                        Button(
                            onClick = ukur, modifier = Modifier.fillMaxWidth().height(44.dp).testTag("btn_ukur"),
                            shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = primaryBlue),
                        ) { Text("Ukur gardu", fontWeight = FontWeight.Bold) }
                    }
                }
                item {
                    JudulBagian("GARDU WILAYAH")
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each card opens the station tab with the matching filter key. Kritis and
                        // Perhatian count OVERLOAD and WARNING stations from the cache, and Perlu
                        // diukur applies SaringGardu.perluDiukur against sekarang.
                        KartuAngka("Semua", "${substations.size}", tag = "saring_all") { onSaring(SARINGAN_SEMUA) }
                        KartuAngka("Kritis", "${substations.count { it.status == SubstationStatus.OVERLOAD }}", warna = errorRed, tag = "saring_OVERLOAD") { onSaring(SARINGAN_KRITIS) }
                        KartuAngka("Perhatian", "${substations.count { it.status == SubstationStatus.WARNING }}", warna = warningAmber, tag = "saring_WARNING") { onSaring(SARINGAN_PERHATIAN) }
                        KartuAngka("Perlu diukur", "${substations.count { SaringGardu.perluDiukur(it, sekarang) }}", tag = "saring_perlu_diukur") { onSaring(SARINGAN_PERLU_UKUR) }
                    }
                }
                // "TERDEKAT" is added only when a position fix exists, which is when distances are
                // available for ordering.
                item { JudulBagian(if (posisi != null) "PERLU PERHATIAN · TERDEKAT" else "PERLU PERHATIAN") }
                if (perhatian.isEmpty()) item { Text("Tidak ada gardu yang perlu perhatian.", color = onSurfaceVariant, fontSize = 12.sp) }
                // Rows are keyed by station id; when the list is empty, only the message above is
                // shown.
                items(perhatian, key = { it.id }) { s -> BarisPerhatian(s, sekarang, posisi, onKode) }
            }

            Beranda.Varian.OPERASIONAL -> {
                // The operational summary card reads its own flow and draws nothing while the
                // summary is null.
                item(content = ComposableSingletonsBerandaScreenKt.itemKartuOperasional)
                // These sections appear only once the dashboard is loaded. Counts such as
                // belumDiukur and bebanAman are read from the dashboard object, not from the local
                // station list.
                dashboard?.let { d ->
                    item {
                        // Hanya kartu yang angkanya sama dengan isi saringan daftar gardu membuka daftar itu;
                        // "belum diukur" dan "aman" EMS tidak punya saringan yang sama persis.
                        JudulBagian("SEBARAN BEBAN")
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            KartuAngka("Semua gardu", "${d.summary.total}", keterangan = "rata-rata ${teksPersen(d.summary.avg_loading)}", tag = "saring_all") { onSaring(SARINGAN_SEMUA) }
                            KartuAngka("Belum diukur", "${d.belumDiukur}")
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            KartuAngka("Aman (<80%)", "${d.bebanAman}", warna = safeGreen)
                            // These cards reuse the saring_WARNING and saring_OVERLOAD test tags
                            // from the LAPANGAN cards; only one variant renders at a time, so each
                            // tag appears once.
                            KartuAngka("80–100%", "${d.beban80sd100}", warna = warningAmber, tag = "saring_WARNING") { onSaring(SARINGAN_PERHATIAN) }
                            KartuAngka("Di atas 100%", "${d.bebanDiAtas100}", warna = errorRed, tag = "saring_OVERLOAD") { onSaring(SARINGAN_KRITIS) }
                        }
                    }
                    item {
                        JudulBagian("KETIDAKSEIMBANGAN · RATA-RATA ${teksPersen(d.summary.avg_unbalance)}")
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            KartuAngka("Normal", "${d.unbalanceNormal}", warna = safeGreen)
                            KartuAngka("Perlu perhatian", "${d.unbalancePerhatian}", warna = warningAmber)
                            KartuAngka("Kritis", "${d.unbalanceKritis}", warna = errorRed)
                        }
                    }
                }
                // The statistics card is added only once statistik is loaded.
                statistik?.let { st -> item { StatistikPengukuran(st) } }
                // The team review button appears only when onTim is given.
                onTim?.let { tim ->
                    item {
                        OutlinedButton(onClick = tim, modifier = Modifier.fillMaxWidth().testTag("btn_tim"), shape = RoundedCornerShape(10.dp)) {
                            Text("Buka tinjauan tim", color = primaryBlue, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            Beranda.Varian.EKSEKUTIF -> {
                // Each executive card reads the eksekutif flow itself and draws nothing while it
                // is null. Before the first load, only the status line shows.
                item(content = ComposableSingletonsBerandaScreenKt.itemCapaianTarget)
                item(content = ComposableSingletonsBerandaScreenKt.itemDampakSusut)
                item(content = ComposableSingletonsBerandaScreenKt.itemKartuEksekutif)
                item(content = ComposableSingletonsBerandaScreenKt.itemTrenBulanan)
                // The priority list appears only when top_priority is non-null and non-empty. Each
                // subtitle joins the name (unless blank or equal to the code), the unit, the score
                // and the load, skipping missing parts.
                eksekutif?.top_priority?.takeIf { it.isNotEmpty() }?.let { daftar ->
                    item { JudulBagian("PRIORITAS TERATAS") }
                    items(daftar, key = { it.id }) { g ->
                        BarisGardu(
                            g.code,
                            listOfNotNull(
                                g.name.takeIf { it.isNotBlank() && it != g.code }, g.unit_name,
                                g.priority_score?.let { "skor ${teksAngka(it)}" }, g.last_loading_pct?.let { "beban ${teksPersen(it)}" },
                            ).joinToString(" · "),
                            primaryBlue,
                        ) { onKode(g.code) }
                    }
                }
            }
        }
    }
}

/** Angka kerja hari ini dari dasbor operasional EMS. */
@Composable
internal fun KartuOperasional() {
    // The early return on a null summary draws nothing, not even the card frame.
    val s = GarduRepository.operasional.collectAsState().value?.summary ?: return
    Kotak("RINGKASAN OPERASIONAL") {
        Baris("Diukur hari ini", "${s.today}")
        Baris("Menunggu verifikasi", "${s.awaiting_verification}")
        Baris("Ditolak", "${s.rejected}")
        Baris("Sedang dikerjakan", "${s.in_progress}")
        Baris("Lewat tenggat", "${s.overdue}")
        Baris("Risiko tinggi", "${s.high_risk}")
        Baris("Mutu tidak valid", "${s.invalid_quality}")
    }
}

/** Capaian terhadap target EMS; target kosong tidak diberi persentase. */
@Composable
internal fun CapaianTarget() {
    // Returns before drawing the card while eksekutif is null.
    val e = GarduRepository.eksekutif.collectAsState().value ?: return
    Kotak("CAPAIAN TERHADAP TARGET") {
        // All three rows go through BarisCapaian, which leaves out the percentage and progress bar
        // when no target is set.
        BarisCapaian("Gardu tervalidasi", e.impact.validated_count.toDouble(), e.target.transformers)
        BarisCapaian("Kelompok SR selesai", e.sr_groups.selesai.toDouble(), e.target.sr_groups)
        BarisCapaian("Susut turun (kWh)", e.impact.validated_kwh_month, e.target.loss_reduction_kwh)
    }
}

/** Perkiraan susut yang bisa ditekan terhadap yang sudah tervalidasi, per bulan. */
@Composable
internal fun DampakSusut() {
    val d = GarduRepository.eksekutif.collectAsState().value?.impact ?: return
    Kotak("DAMPAK SUSUT · PER BULAN") {
        Baris("Perkiraan", "${teksAngka(d.estimated_kwh_month)} kWh · ${teksRupiah(d.estimated_rupiah_month)}")
        Baris("Tervalidasi", "${teksAngka(d.validated_kwh_month)} kWh · ${teksRupiah(d.validated_rupiah_month)}", valueColor = safeGreen)
        Baris("Gardu", "${d.validated_count} tervalidasi dari ${d.analysed_count} dianalisis")
    }
}

/** Angka gardu dan perintah kerja wilayah. */
@Composable
internal fun KartuEksekutif() {
    val e = GarduRepository.eksekutif.collectAsState().value ?: return
    val g = e.transformers
    val w = e.work_orders
    Kotak("GARDU & PEKERJAAN") {
        Baris("Gardu", "${g.total} total · ${g.normal} normal · ${g.overload} overload")
        Baris("Kondisi SE", "${g.balanced} baik · ${g.se_kurang} kurang · ${g.se_buruk} buruk")
        // This row appears only when hi_avg is present. It uses one decimal with an Indonesian
        // comma, for example 3.24 becomes "3,2".
        g.hi_avg?.let { Baris("Indeks kesehatan", String.format(lokal, "%.1f", it)) }
        Baris("Belum diukur", "${g.never_measured} · perlu ukur ulang ${g.need_remeasure}")
        Baris("Perintah kerja", "${w.completed} selesai dari ${w.total} · ${w.overdue} lewat tenggat")
        Baris("Pelanggan terdampak", "${w.customers_impacted}")
    }
}

/** Baris per bulan: pengukuran selesai, kWh perkiraan dan tervalidasi. */
@Composable
internal fun TrenBulanan() {
    val bulanan = GarduRepository.eksekutif.collectAsState().value?.monthly ?: return
    Kotak("TREN BULANAN") {
        // An empty monthly list shows the message, and the loop below then adds no rows.
        if (bulanan.isEmpty()) Text("Belum ada data bulanan.", color = onSurfaceVariant, fontSize = 12.sp)
        bulanan.forEach { b ->
            Baris(teksBulan(b.month), "${b.completed} ukur · ${teksAngka(b.est_kwh)} / ${teksAngka(b.validated_kwh)} kWh")
        }
    }
}

@Composable
private fun BarisCapaian(label: String, nilai: Double, target: Double?) {
    // A null result means no percentage is shown for this row.
    val persenCapaian = Beranda.persenCapaian(nilai, target)
    // The !! on target relies on persenCapaian returning null whenever target is null. For
    // example, nilai 30 against target 40 with 75 percent gives "30 dari 40 · 75%".
    Baris(label, persenCapaian?.let { "${teksAngka(nilai)} dari ${teksAngka(target!!)} · ${teksPersen(it)}" } ?: "${teksAngka(nilai)} · belum ada target")
    persenCapaian?.let {
        // The progress value is the percentage divided by 100 and clamped to 0..1, so 130% shows a
        // full bar. The bar turns green from 100% upward.
        LinearProgressIndicator(
            progress = { (it / 100.0).toFloat().coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
            color = if (it >= 100.0) safeGreen else primaryBlue, trackColor = surfaceContainerHigh,
        )
    }
}

@Composable
private fun StatistikPengukuran(st: EmsStatistikPengukuran) {
    // A null total map is treated as empty.
    val total = st.total.orEmpty()
    // The "hari" entry, if present, goes into the title and is removed from the rows. For example,
    // total = {hari=7, selesai=12} gives the title "STATISTIK PENGUKURAN · 7 HARI" and one row
    // "Selesai 12".
    Kotak("STATISTIK PENGUKURAN" + (total["hari"]?.let { " · $it HARI" } ?: "")) {
        (total - "hari").forEach { (k, v) -> Baris(k.replaceFirstChar { it.uppercase() }, "$v") }
        // Underscores in status and mutu keys become spaces; for example, "menunggu_verifikasi"
        // shows as "Status menunggu verifikasi".
        st.status.orEmpty().forEach { (k, v) -> Baris("Status ${k.replace('_', ' ')}", "$v") }
        st.mutu.orEmpty().forEach { (k, v) -> Baris("Mutu ${k.replace('_', ' ')}", "$v") }
    }
}

@Composable
private fun BarisPerhatian(s: Substation, sekarang: Long, posisi: DeviceLocation.Fix?, onKode: (String) -> Unit) {
    // A null result from hariSejak selects the "belum pernah diukur" text below.
    val hari = SaringGardu.hariSejak(s.lastMeasuredAt, sekarang)
    // A distance is shown only with a position fix and coordinates other than (0,0), the same rule
    // the attention list applies. SaringGardu.teksJarak formats it.
    val jarak = posisi?.takeIf { !(s.lat == 0.0 && s.lng == 0.0) }?.let { DeviceLocation.distanceMeters(it.lat, it.lng, s.lat, s.lng) }
    BarisGardu(
        s.code,
        listOfNotNull(
            s.name.takeIf { it.isNotBlank() && it != s.code },
            jarak?.let(SaringGardu::teksJarak),
            if (hari == null) "belum pernah diukur" else "diukur $hari hari lalu",
        ).joinToString(" · "),
        when (s.status) {
            // Exhaustive over the three statuses, mapping each to its dot colour.
            SubstationStatus.OVERLOAD -> errorRed
            SubstationStatus.WARNING -> warningAmber
            SubstationStatus.NORMAL -> safeGreen
        },
    ) { onKode(s.code) }
}

@Composable
private fun BarisGardu(kode: String, keterangan: String, warna: Color, onClick: () -> Unit) {
    // The whole row is clickable and tagged gardu_<code>. Padding comes after clickable, so the
    // touch area includes the padded space.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(surfaceContainerLowest)
            .clickable(onClick = onClick).testTag("gardu_$kode").padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(warna))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(kode, color = onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The subtitle is skipped when every part was missing and the joined text is empty.
            if (keterangan.isNotEmpty()) Text(keterangan, color = onSurfaceVariant, fontSize = 11.sp)
        }
    }
}

/** Kartu satu angka; dapat diketuk bila [onClick] ada. */
@Composable
private fun RowScope.KartuAngka(
    label: String,
    angka: String,
    keterangan: String? = null,
    warna: Color = onSurface,
    tag: String = label,
    onClick: (() -> Unit)? = null,
) {
    // The click modifier is added only when onClick exists, so cards without it do not react to
    // taps. Weight 1f splits a row evenly among its cards.
    Column(
        Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(surfaceContainerLowest)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .testTag(tag).padding(12.dp),
    ) {
        Text(angka, color = warna, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(label, color = onSurfaceVariant, fontSize = 11.sp)
        keterangan?.let { Text(it, color = onSurfaceVariant, fontSize = 10.sp) }
    }
}

@Composable
private fun JudulBagian(teks: String) {
    Text(teks, color = onSurfaceVariant, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
}

/**
 * Indonesian locale shared by the number, percent and month formatters, giving a dot for thousands
 * and a comma for decimals.
 */
private val lokal = Locale("id", "ID")

/**
 * Whole numbers with thousands grouping; for example, 1234567.4 becomes "1.234.567".
 */
private fun teksAngka(v: Double) = String.format(lokal, "%,.0f", v)

private fun teksRupiah(v: Double) = "Rp ${teksAngka(v)}"

/**
 * A percentage with no decimals; for example, 84.6 becomes "85%".
 */
private fun teksPersen(v: Double) = String.format(lokal, "%.0f%%", v)

/** "2025-05" → "Mei 2025"; teks lain apa adanya. */
private fun teksBulan(yyyyMm: String): String = runCatching {
    // Parses with Locale.US and then formats the month name in Indonesian. runCatching returns the
    // input unchanged if parsing throws.
    SimpleDateFormat("MMM yyyy", lokal).format(SimpleDateFormat("yyyy-MM", Locale.US).parse(yyyyMm)!!)
}.getOrDefault(yyyyMm)
