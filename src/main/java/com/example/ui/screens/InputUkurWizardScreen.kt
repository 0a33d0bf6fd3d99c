package com.example.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.DeviceLocation
import com.example.data.FotoKolom
import com.example.data.GarduRepository
import com.example.data.Ketidakseimbangan
import com.example.data.KuotaFoto
import com.example.data.MeasurementDraft
import com.example.data.PendingOp
import com.example.data.PhotoStore
import com.example.data.SyncQueue
import com.example.data.SyncResult
import com.example.model.EvidencePhoto
import com.example.model.JurusanReading
import com.example.model.K3CheckItem
import com.example.model.PhotoSubject
import com.example.model.SlotKolom
import com.example.model.Substation
import com.example.ocr.KemampuanBaca
import com.example.ocr.KunciBaca
import com.example.ocr.PembacaAngka
import com.example.ui.components.FotoTertunda
import com.example.ui.components.JempolFoto
import com.example.ui.components.KolomAngkaUkur
import com.example.ui.components.LayananFotoKolom
import com.example.ui.components.LocalFotoKolom
import com.example.ui.components.PratinjauFoto
import com.example.ui.components.rememberPalangJarak
import com.example.ui.components.rememberPembacaAngka
import com.example.ui.theme.errorRed
import com.example.ui.theme.onSurface
import com.example.ui.theme.onSurfaceVariant
import com.example.ui.theme.primaryBlue
import com.example.ui.theme.safeGreen
import com.example.ui.theme.surfaceContainer
import com.example.ui.theme.surfaceContainerLowest
import com.example.ui.theme.warningAmber
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val adapterBacaan = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    .adapter(GarduRepository.BacaanTertunda::class.java)

private val SESI = listOf("Siang (LWBP)", "Malam (WBP)")
private val CUACA = listOf("Cerah", "Berawan", "Hujan")
private val LANGKAH = listOf("K3 & SOP", "Sesi & posisi", "Ukur utama", "Jurusan", "Foto & kirim")

/** Arus induk yang wajib diisi sebelum lanjut dari langkah 3. */
private val ARUS_WAJIB = listOf("iR", "iS", "iT")

/** Kolom angka induk, dengan kunci kolom [MeasurementDraft.Draft]. */
private val KOLOM_INDUK = listOf(
    "iR", "iS", "iT", "iN", "vR", "vS", "vT", "vRS", "vST", "vTR", "pfR", "pfS", "pfT",
    "pkIR", "pkIS", "pkIT", "pkIN", "pkVR", "pkVS", "pkVT",
)

/** Butir keselamatan sebelum panel gardu dibuka; yang tak dicentang masuk catatan laporan. */
private fun butirK3() = listOf(
    K3CheckItem("apd", "APD lengkap", "Helm, sarung tangan isolasi, sepatu keselamatan dan kacamata terpakai.", false),
    K3CheckItem("area", "Area gardu aman", "Tidak ada genangan, hewan, atau orang tak berkepentingan di sekitar gardu.", false),
    K3CheckItem("alat", "Alat ukur layak", "Tang ampere dan multimeter berfungsi, kabel uji tidak terkelupas.", false),
    K3CheckItem("jarak", "Jarak aman bagian bertegangan", "Tidak menyentuh busbar atau terminal terbuka; ukur dari sisi TR.", false),
)

/** Isian wizard satu gardu. Semua keadaannya MutableState; draf dibaca saat dibuat. */
private class IsianUkur(kode: String, jumlahJurusan: Int) {
    val selectedGarduCode = mutableStateOf(kode)
    val k3Items = mutableStateOf(butirK3())
    val sopConfirmed = mutableStateOf(false)
    val selectedSession = mutableStateOf(SESI.first())
    val selectedWeather = mutableStateOf(CUACA.first())
    val gpsFix = mutableStateOf<DeviceLocation.Fix?>(null)
    val gpsReading = mutableStateOf(false)
    val gpsNote = mutableStateOf<String?>(null)
    val kolom = KOLOM_INDUK.associateWith { mutableStateOf("") }
    val alatUkurHarmonisa = mutableStateOf("")
    val jurusanList = mutableStateListOf<JurusanReading>()
    val photos = mutableStateListOf<EvidencePhoto>()
    val fieldNotes = mutableStateOf("")
    val submitOutcome = mutableStateOf<GarduRepository.MeasurementOutcome?>(null)
    val isSubmitting = mutableStateOf(false)
    val currentStep = mutableIntStateOf(1)

    init {
        MeasurementDraft.load(kode)?.let(::isi)
        if (jurusanList.isEmpty()) repeat(jumlahJurusan) { jurusanList += JurusanReading(('A' + it).toString()) }
    }

    fun k(slot: String) = kolom.getValue(slot)

    /** Draf dari isian sekarang; kolom induk ditulis lewat [MeasurementDraft.terapkanKolom]. */
    fun draf(): MeasurementDraft.Draft = kolom.entries.fold(
        MeasurementDraft.Draft(
            selectedGarduCode.value, selectedSession.value, selectedWeather.value,
            k3Checked = k3Items.value.filter { it.isChecked }.map { it.id },
            alatUkur = alatUkurHarmonisa.value, jurusan = jurusanList.toList(), notes = fieldNotes.value,
            photos = photos.toList(), sopConfirmed = sopConfirmed.value, step = currentStep.intValue,
        ),
    ) { d, (slot, nilai) -> MeasurementDraft.terapkanKolom(d, slot, nilai.value) ?: d }

    fun isi(d: MeasurementDraft.Draft) {
        selectedSession.value = d.session
        selectedWeather.value = d.weather
        k3Items.value = butirK3().map { it.copy(isChecked = it.id in d.k3Checked) }
        sopConfirmed.value = d.sopConfirmed
        kolom.forEach { (slot, nilai) -> nilai.value = MeasurementDraft.bacaKolom(d, slot).orEmpty() }
        alatUkurHarmonisa.value = d.alatUkur
        jurusanList.clear(); jurusanList += d.jurusan
        photos.clear(); photos += d.photos
        fieldNotes.value = d.notes
        currentStep.intValue = d.step.coerceIn(1, LANGKAH.size)
    }
}


/** Yang dibutuhkan setiap kolom angka: pembaca foto, gardu, dan foto yang menunggu dibaca kantor. */
private class KonteksKolom(val pembaca: PembacaAngka, val idGardu: String, val kode: String, val tertunda: Map<String, FotoTertunda>)

private fun kunciBaca(slot: String) = when {
    slot == "iN" -> KunciBaca.ARUS_NETRAL
    slot.startsWith("pkI") -> KunciBaca.ARUS_PUNCAK
    slot.startsWith("pkV") -> KunciBaca.TEGANGAN_PUNCAK
    slot.startsWith("pf") -> KunciBaca.PF
    slot.startsWith("nh") -> KunciBaca.NH_FUSE
    slot.startsWith("i") -> KunciBaca.ARUS
    slot.length == 3 -> KunciBaca.TEGANGAN_LL
    else -> KunciBaca.TEGANGAN
}

/**
 * Satu baris kolom angka ukur. [slots] = kolom dasar (iR, vRS, pkIR, nhR…); untuk jurusan ke-[jurusan]
 * kuncinya menjadi "j<i>_<kolom>".
 */
@Composable
private fun BarisAngka(
    judul: String, slots: List<String>, kk: KonteksKolom, nilai: (String) -> String,
    tulis: (String, String) -> Unit, jurusan: Int? = null, wajib: List<String> = emptyList(),
) {
    val satuan = if (slots.first().startsWith("pf")) null else if (kunciBaca(slots.first()).endsWith("_a")) "A" else "V"
    Text(judul + (satuan?.let { " ($it)" } ?: ""), fontSize = 12.sp, color = onSurfaceVariant, fontWeight = FontWeight.SemiBold)
    // Empat kolom sebaris terlalu sempit untuk angkanya: dipecah dua baris berisi dua.
    slots.chunked(if (slots.size > 3) 2 else 3).forEach { baris ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            baris.forEach { dasar ->
                val slot = jurusan?.let { "j${it}_$dasar" } ?: dasar
                val fasa = dasar.dropWhile { it.isLowerCase() }.drop(if (dasar.startsWith("pk")) 1 else 0)
                val label = if (dasar.startsWith("pk")) "$judul $fasa" else SlotKolom.label(slot)
                KolomAngkaUkur(
                    fasa, nilai(dasar), { tulis(dasar, it) }, KemampuanBaca.target(kunciBaca(dasar), label, satuan),
                    kk.pembaca, slot, Modifier.weight(1f).testTag(slot), { kk.idGardu }, { kk.kode },
                    dasar in wajib, kk.tertunda[slot],
                )
            }
        }
    }
}

/** Wadah kartu satu bagian langkah. */
@Composable
private fun Kartu(judul: String, isi: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(surfaceContainerLowest).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(judul, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = onSurface)
        isi()
    }
}

@Composable
private fun Pilihan(opsi: List<String>, terpilih: String, onPilih: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        opsi.forEach { FilterChip(selected = it == terpilih, onClick = { onPilih(it) }, label = { Text(it, fontSize = 12.sp) }) }
    }
}

@Composable
private fun Centang(teks: String, dicentang: Boolean, keterangan: String? = null, onUbah: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onUbah(!dicentang) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(dicentang, onUbah)
        Column {
            Text(teks, fontSize = 13.sp, color = onSurface)
            keterangan?.let { Text(it, fontSize = 11.sp, color = onSurfaceVariant) }
        }
    }
}

/**
 * Wizard ukur gardu: K3, sesi & GPS, ukur utama, jurusan, foto & kirim, lalu hasil (langkah 6).
 * Setiap perubahan disimpan ke draf gardu; "Batal" meninggalkan drafnya untuk dilanjutkan.
 */
@Composable
fun InputUkurWizardScreen(kode: String?, onBatal: () -> Unit, onSelesai: () -> Unit) {
    val daftarGardu by GarduRepository.substationsFlow.collectAsState()
    var pilihan by rememberSaveable(kode) { mutableStateOf(kode) }
    val kodeGardu = pilihan
    if (kodeGardu == null) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Pilih gardu yang diukur", Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = onBatal) { Text("Batal") }
            }
            if (daftarGardu.isEmpty()) Text("Belum ada daftar gardu. Sinkronkan dulu dari Beranda.", fontSize = 12.sp, color = onSurfaceVariant)
            daftarGardu.forEach { g ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(surfaceContainerLowest).clickable { pilihan = g.code }.padding(12.dp)) {
                    Text(g.code, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = onSurface)
                    Text(listOf(g.name, g.address).filter { it.isNotBlank() }.joinToString(" · "), fontSize = 11.sp, color = onSurfaceVariant)
                }
            }
        }
        return
    }
    val gardu = daftarGardu.firstOrNull { it.code == kodeGardu }
    val s = remember(kodeGardu) { IsianUkur(kodeGardu, gardu?.feedersCount ?: 0) }
    WizardUkur(s, kodeGardu, gardu, onBatal, onSelesai)
}

@Composable
private fun WizardUkur(s: IsianUkur, kode: String, gardu: Substation?, onBatal: () -> Unit, onSelesai: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val step = s.currentStep.intValue
    val antre by SyncQueue.pendingCount.collectAsState()
    val versiFoto by FotoKolom.versi.collectAsState()
    // Slot yang fotonya menunggu dibaca kantor: ditandai di kolomnya dan menahan laporan.
    val tertunda = remember(antre) {
        SyncQueue.snapshot().filter { it.kind == PendingOp.KIND_READING && it.code == kode }.mapNotNull { op ->
            runCatching { adapterBacaan.fromJson(op.payload) }.getOrNull()?.let { b ->
                b.slot to FotoTertunda(b.path) { GarduRepository.buangKiriman(op.id) }
            }
        }.toMap()
    }
    // Angka bacaan kantor masuk ke draf (MeasurementDraft.isiKolom); ambil ke kolom yang masih kosong.
    var slotTertunda by remember { mutableStateOf(tertunda.keys) }
    LaunchedEffect(tertunda.keys, versiFoto) {
        val selesai = slotTertunda - tertunda.keys
        slotTertunda = tertunda.keys
        val d = MeasurementDraft.load(kode) ?: return@LaunchedEffect
        selesai.forEach { slot ->
            MeasurementDraft.bacaKolom(d, slot)?.takeIf { it.isNotBlank() }
                ?.let { MeasurementDraft.terapkanKolom(s.draf(), slot, it) }?.let(s::isi)
        }
    }
    // Simpan otomatis setiap perubahan, selama laporan belum dikirim.
    LaunchedEffect(s) {
        snapshotFlow { s.draf() }.drop(1).collect { if (it.step < 6) MeasurementDraft.save(it) }
    }
    val layanan = remember(versiFoto, gardu) {
        LayananFotoKolom(
            jalur = { slot -> FotoKolom.peta(kode)[slot]?.path },
            simpan = { slot, kunci, jalur ->
                val pos = s.gpsFix.value
                FotoKolom.simpan(kode, FotoKolom.Entri(slot, jalur, kunci, PhotoStore.isoNow(), pos?.lat, pos?.lng))
            },
            hapus = { FotoKolom.hapus(kode, it) },
            titikGardu = { gardu?.let { it.lat to it.lng } },
            posisiPetugas = { s.gpsFix.value?.let { it.lat to it.lng } },
        )
    }
    val kk = KonteksKolom(rememberPembacaAngka { gardu?.id ?: kode }, gardu?.id ?: kode, kode, tertunda)
    val izinLokasi = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        scope.launch { readGpsFix(context, s.gpsFix, s.gpsReading, s.gpsNote) }
    }
    val bacaGps: () -> Unit = {
        s.gpsReading.value = true
        if (DeviceLocation.hasPermission(context)) scope.launch { readGpsFix(context, s.gpsFix, s.gpsReading, s.gpsNote) }
        else izinLokasi.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    // Posisi dibaca sekali saat wizard dibuka, juga bila draf dilanjutkan setelah langkah 2.
    LaunchedEffect(s) { if (s.gpsFix.value == null) bacaGps() }
    val arusUtamaAda = ARUS_WAJIB.all { s.k(it).value.isNotBlank() || it in tertunda }

    CompositionLocalProvider(LocalFotoKolom provides layanan) {
        Column(Modifier.fillMaxSize().background(surfaceContainer)) {
            Surface(color = surfaceContainerLowest, shadowElevation = 2.dp) {
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Ukur $kode", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = onSurface)
                        Text(
                            listOfNotNull(
                                gardu?.name,
                                if (step <= LANGKAH.size) "Langkah $step dari ${LANGKAH.size} · ${LANGKAH[step - 1]}" else "Hasil kirim",
                            ).joinToString(" · "),
                            fontSize = 11.sp, color = onSurfaceVariant,
                        )
                    }
                    if (step <= LANGKAH.size) TextButton(onClick = onBatal) { Text("Batal") }
                }
            }
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (step) {
                    1 -> Kartu("Keselamatan kerja (K3)") {
                        gardu?.let { Text(listOf(it.name, it.address).filter(String::isNotBlank).joinToString(" · "), fontSize = 12.sp, color = onSurfaceVariant) }
                        s.k3Items.value.forEach { butir ->
                            Centang(butir.title, butir.isChecked, butir.description) { c ->
                                s.k3Items.value = s.k3Items.value.map { if (it.id == butir.id) it.copy(isChecked = c) else it }
                            }
                        }
                        Text("Butir yang tidak dicentang dicatat di laporan.", fontSize = 11.sp, color = onSurfaceVariant)
                        Centang("Saya mengikuti SOP pengukuran gardu", s.sopConfirmed.value) { s.sopConfirmed.value = it }
                    }

                    2 -> {
                        Kartu("Sesi & cuaca") {
                            Pilihan(SESI, s.selectedSession.value) { s.selectedSession.value = it }
                            Pilihan(CUACA, s.selectedWeather.value) { s.selectedWeather.value = it }
                        }
                        Kartu("Posisi GPS") {
                            val fix = s.gpsFix.value
                            when {
                                s.gpsReading.value -> Text("Membaca posisi…", fontSize = 12.sp, color = onSurfaceVariant)
                                fix != null -> Text(
                                    String.format(Locale.US, "%.6f, %.6f (±%.0f m)", fix.lat, fix.lng, fix.accuracyM),
                                    fontSize = 12.sp, color = safeGreen,
                                )
                                else -> Text(s.gpsNote.value ?: "Posisi belum dibaca.", fontSize = 12.sp, color = warningAmber)
                            }
                            OutlinedButton(onClick = bacaGps, enabled = !s.gpsReading.value) { Text("Baca posisi") }
                        }
                    }

                    3 -> {
                        val induk = { slot: String -> s.k(slot).value }
                        val tulisInduk = { slot: String, v: String -> s.k(slot).value = v }
                        Kartu("Arus & tegangan") {
                            BarisAngka("Arus", listOf("iR", "iS", "iT", "iN"), kk, induk, tulisInduk, wajib = ARUS_WAJIB)
                            val persen = Ketidakseimbangan.persen(JurusanReading.num(induk("iR")), JurusanReading.num(induk("iS")), JurusanReading.num(induk("iT")))
                            if (ARUS_WAJIB.all { induk(it).isNotBlank() }) Text(
                                String.format(Locale("id", "ID"), "Ketidakseimbangan %.1f%% · %s", persen, Ketidakseimbangan.tingkat(persen)),
                                fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                color = if (Ketidakseimbangan.perluTindakan(persen)) errorRed else safeGreen,
                            )
                            BarisAngka("Tegangan fasa", listOf("vR", "vS", "vT"), kk, induk, tulisInduk)
                            Text("Kosong dikirim sebagai 220 V.", fontSize = 11.sp, color = onSurfaceVariant)
                            BarisAngka("Tegangan antar-fasa", listOf("vRS", "vST", "vTR"), kk, induk, tulisInduk)
                            BarisAngka("Cos φ", listOf("pfR", "pfS", "pfT"), kk, induk, tulisInduk)
                        }
                        if (KemampuanBaca.harmonicInput != "mati") Kartu("Harmonisa") {
                            BarisAngka("Arus puncak", listOf("pkIR", "pkIS", "pkIT", "pkIN"), kk, induk, tulisInduk)
                            BarisAngka("Tegangan puncak", listOf("pkVR", "pkVS", "pkVT"), kk, induk, tulisInduk)
                            OutlinedTextField(
                                s.alatUkurHarmonisa.value, { s.alatUkurHarmonisa.value = it }, Modifier.fillMaxWidth(),
                                label = { Text("Alat ukur harmonisa") }, singleLine = true,
                            )
                        }
                    }

                    4 -> {
                        if (s.jurusanList.isEmpty()) Text("Gardu ini tidak punya data jurusan.", fontSize = 12.sp, color = onSurfaceVariant)
                        s.jurusanList.forEachIndexed { i, j ->
                            val ubah = { baru: JurusanReading -> s.jurusanList[i] = baru }
                            val nilai = { slot: String -> MeasurementDraft.kolomJurusan.getValue(slot).first(j) }
                            val tulis = { slot: String, v: String -> ubah(MeasurementDraft.kolomJurusan.getValue(slot).second(j, v)) }
                            Kartu("Jurusan ${j.name}") {
                                BarisAngka("Arus", listOf("iR", "iS", "iT", "iN"), kk, nilai, tulis, jurusan = i)
                                Centang("Pakai tegangan jurusan utama", j.pakaiTeganganUtama) { ubah(j.copy(pakaiTeganganUtama = it)) }
                                if (j.pakaiTeganganUtama) Text(JurusanReading.CATATAN_TEGANGAN_UTAMA, fontSize = 11.sp, color = onSurfaceVariant)
                                else BarisAngka("Tegangan", listOf("vR", "vS", "vT"), kk, nilai, tulis, jurusan = i)
                                BarisAngka("NH fuse", listOf("nhR", "nhS", "nhT"), kk, nilai, tulis, jurusan = i)
                                OutlinedTextField(j.notes, { ubah(j.copy(notes = it)) }, Modifier.fillMaxWidth(), label = { Text("Catatan jurusan ${j.name}") })
                            }
                        }
                    }

                    5 -> {
                        Kartu("Foto bukti") { FotoBukti(s, layanan.titikGardu) }
                        Kartu("Catatan lapangan") {
                            OutlinedTextField(s.fieldNotes.value, { s.fieldNotes.value = it }, Modifier.fillMaxWidth().testTag("catatan"), label = { Text("Catatan") })
                        }
                        Kartu("Tinjau sebelum kirim") {
                            val fix = s.gpsFix.value
                            Baris("Sesi · cuaca", "${s.selectedSession.value} · ${s.selectedWeather.value}")
                            Baris("Posisi", fix?.let { String.format(Locale.US, "%.5f, %.5f", it.lat, it.lng) } ?: "tanpa GPS")
                            Baris("Arus R/S/T/N", listOf("iR", "iS", "iT", "iN").joinToString(" / ") { s.k(it).value.ifBlank { "-" } } + " A")
                            Baris("Tegangan R/S/T", listOf("vR", "vS", "vT").joinToString(" / ") { s.k(it).value.ifBlank { "220" } } + " V")
                            Baris("Jurusan terisi", "${s.jurusanList.count { it.isCurrentFilled() }} dari ${s.jurusanList.size}")
                            val fotoKolom = remember(versiFoto) { FotoKolom.semua(kode).sortedWith(EntriSlotComparator()) }
                            Baris("Foto", "${s.photos.size} bukti · ${fotoKolom.size} kolom")
                            fotoKolom.forEach {
                                Text("• ${SlotKolom.label(it.slot)}", fontSize = 11.sp, color = onSurfaceVariant)
                            }
                            val k3Kurang = s.k3Items.value.filter { !it.isChecked }
                            Baris(
                                "K3", if (k3Kurang.isEmpty()) "seluruh butir terpenuhi" else "belum: ${k3Kurang.joinToString("; ") { it.title }}",
                                valueColor = if (k3Kurang.isEmpty()) onSurface else errorRed,
                            )
                            if (tertunda.isNotEmpty()) Text(
                                "Menunggu dibaca kantor: ${tertunda.keys.joinToString { SlotKolom.label(it) }}. Laporan ikut tertahan sampai angkanya masuk.",
                                fontSize = 11.sp, color = primaryBlue,
                            )
                        }
                    }

                    else -> HasilKirim(s.submitOutcome.value)
                }
            }
            Row(
                Modifier.fillMaxWidth().background(surfaceContainerLowest).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (step in 2..LANGKAH.size) {
                    OutlinedButton(onClick = { s.currentStep.intValue = step - 1 }, Modifier.weight(1f), enabled = !s.isSubmitting.value) { Text("Kembali") }
                }
                val bisaLanjut = when (step) { 1 -> s.sopConfirmed.value; 3 -> arusUtamaAda; else -> true }
                Button(
                    onClick = {
                        when {
                            step < LANGKAH.size -> s.currentStep.intValue = step + 1
                            step > LANGKAH.size -> onSelesai()
                            else -> {
                                s.isSubmitting.value = true
                                scope.launch {
                                    submitInputUkurWizard(
                                        s.jurusanList, tertunda.keys,
                                        JurusanReading.num(s.k("iR").value), JurusanReading.num(s.k("iS").value),
                                        JurusanReading.num(s.k("iT").value), JurusanReading.num(s.k("iN").value),
                                        s.photos, s.selectedGarduCode, s.k3Items, s.fieldNotes, s.selectedSession, s.selectedWeather,
                                        s.k("vR"), s.k("vS"), s.k("vT"), s.k("vRS"), s.k("vST"), s.k("vTR"),
                                        s.k("pfR"), s.k("pfS"), s.k("pfT"), s.k("pkIR"), s.k("pkIS"), s.k("pkIT"),
                                        s.k("pkIN"), s.k("pkVR"), s.k("pkVS"), s.k("pkVT"),
                                        s.alatUkurHarmonisa, s.gpsFix, s.submitOutcome, s.isSubmitting, s.currentStep,
                                    )
                                }
                            }
                        }
                    },
                    modifier = Modifier.weight(1.4f),
                    enabled = bisaLanjut && !s.isSubmitting.value,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryBlue),
                ) {
                    if (s.isSubmitting.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    else Text(when { step < LANGKAH.size -> "Lanjut"; step == LANGKAH.size -> "Kirim laporan"; else -> "Selesai" }, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Langkah 6: terkirim / tersimpan di antrean / ditolak, dengan angka dari EMS bila ada. */
@Composable
private fun HasilKirim(o: GarduRepository.MeasurementOutcome?) {
    val r = o?.result ?: return
    val (judul, pesan, warna) = when (r) {
        is SyncResult.Synced -> Triple("Terkirim", r.message, safeGreen)
        is SyncResult.Queued -> Triple("Tersimpan di antrean", r.reason, warningAmber)
        is SyncResult.Rejected -> Triple("Ditolak EMS", r.message + "\nDraf tetap tersimpan; buka lagi gardu ini untuk memperbaiki.", errorRed)
    }
    Kartu(judul) {
        Text(pesan, fontSize = 13.sp, color = warna)
        o.hasil?.let { h ->
            h.unbalance?.let { Baris("Ketidakseimbangan", String.format(Locale.US, "%.1f%% · %s", it.unbalance_pct, it.category)) }
            h.loading?.let { Baris("Pembebanan", String.format(Locale.US, "%.1f%% · %s", it.loading_pct, it.category)) }
            h.loss_kw?.let { Baris("Susut", String.format(Locale.US, "%.2f kW", it)) }
            h.quality?.let { Baris("Mutu data", it.status) }
            h.jurusan?.heaviest_jurusan?.let { Baris("Jurusan terberat", it) }
            h.harmonisa?.kategori?.let { Baris("Harmonisa", it) }
        }
    }
}

/** Foto bukti dengan subjek dari [PhotoSubject.options], lewat palang jarak, kuota, lalu kamera. */
@Composable
private fun FotoBukti(s: IsianUkur, titikGardu: () -> Pair<Double, Double>?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val jarak = rememberPalangJarak(titikGardu)
    var subjek by remember { mutableStateOf(PhotoSubject.options.first()) }
    var fotoKamera by rememberSaveable { mutableStateOf<File?>(null) }
    var lihat by remember { mutableStateOf<EvidencePhoto?>(null) }
    val ambilFoto = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val file = fotoKamera
        fotoKamera = null
        if (result.resultCode == Activity.RESULT_OK && file != null && file.exists() && file.length() != 0L) {
            val fix = s.gpsFix.value
            scope.launch {
                withContext(Dispatchers.IO) { PhotoStore.shrinkInPlace(file) }
                s.photos += EvidencePhoto("bukti-${UUID.randomUUID()}", file.absolutePath, subjek.code, PhotoStore.isoNow(), fix?.lat, fix?.lng)
            }
        } else if (file != null) PhotoStore.delete(file.absolutePath)
    }
    val bukaKamera: () -> Unit = {
        when (val keputusan = KuotaFoto.periksa(context)) {
            is KuotaFoto.Keputusan.Tolak -> Toast.makeText(context, keputusan.pesan, Toast.LENGTH_LONG).show()
            else -> {
                if (keputusan is KuotaFoto.Keputusan.Peringatan) Toast.makeText(context, keputusan.pesan, Toast.LENGTH_LONG).show()
                val file = PhotoStore.newCaptureFile(context)
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, PhotoStore.uriFor(context, file))
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
                if (intent.resolveActivity(context.packageManager) == null) {
                    PhotoStore.delete(file.absolutePath)
                    Toast.makeText(context, "Tidak ada aplikasi kamera aktif di perangkat ini.", Toast.LENGTH_LONG).show()
                } else {
                    fotoKamera = file
                    ambilFoto.launch(intent)
                }
            }
        }
    }
    PhotoSubject.options.forEach { o ->
        Centang(o.label, o == subjek, o.hint) { subjek = o }
    }
    OutlinedButton(onClick = { jarak.buka(bukaKamera) }) {
        Icon(Icons.Default.PhotoCamera, null, Modifier.size(16.dp))
        Text("  Ambil foto ${subjek.label.lowercase()}", fontSize = 12.sp)
    }
    s.photos.toList().forEach { foto ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            JempolFoto(foto.path, foto.label, 48.dp, { lihat = foto })
            Text(foto.label, Modifier.weight(1f), fontSize = 12.sp, color = onSurface)
            IconButton(onClick = { PhotoStore.delete(foto.path); s.photos -= foto }) { Icon(Icons.Default.Delete, "Hapus foto", tint = errorRed) }
        }
    }
    lihat?.let { PratinjauFoto(it.path, it.label, onDismiss = { lihat = null }) }
}
