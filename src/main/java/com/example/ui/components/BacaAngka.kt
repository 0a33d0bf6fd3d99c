/*
 * Lets a field worker fill a numeric gauge field from a photo of the meter's screen instead of, or
 * as well as, typing it. KolomAngkaUkur draws the text field and puts TombolBacaAngka in it as the
 * trailing icon. That button either shows an existing photo for the slot or, via the distance gate
 * and the KuotaFoto check, launches the camera. A successful capture sets `jalurFoto`, which
 * composes LembarBacaAngka; the sheet reads the photo once and reports the outcome back through
 * callbacks. From that outcome TombolBacaAngka stores the photo with `kolom.simpan`, queues it
 * with GarduRepository.antrekanBacaan, or deletes it; the `sudahDititip` flag carries a queued
 * photo from `onTitip` through to the next `onPakai` or `onTutup`.
 */
package com.example.ui.components

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.GarduRepository
import com.example.data.KuotaFoto
import com.example.data.PhotoStore
import com.example.ocr.KemampuanBaca
import com.example.ocr.PembacaAngka
import com.example.ocr.PembacaDaring
import com.example.ocr.PembacaGabungan
import com.example.ocr.PembacaYolo
import com.example.ocr.PenafsirAngka
import com.example.ocr.SumberAngka
import com.example.ocr.laporkanHasilBaca
import com.example.ui.theme.errorRed
import com.example.ui.theme.onSurfaceVariant
import com.example.ui.theme.primaryBlue
import com.example.ui.theme.safeGreen
import com.example.ui.theme.surfaceContainerHigh
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * "Baca angka dari foto" untuk isian gardu: petugas memotret layar alat ukur dengan kamera,
 * lalu angkanya dibaca dan diajukan sebagai nilai kolom.
 *
 *  • TombolBacaAngka / KolomAngkaUkur — pintu masuk ke kamera untuk kolom angka.
 *  • LembarBacaAngka — menerima jalur foto hasil kamera dan menampilkan hasil bacaannya.
 */

/**
 * Pembaca gabungan: model di perangkat lalu pembaca daring. Alamat pembaca daring dibaca ulang
 * setiap kali dipakai, sehingga perubahan `jalur` sesudah pembaca dibuat tetap berlaku.
 */
@Composable
fun rememberPembacaAngka(jalur: () -> String = { "" }): PembacaAngka {
    val context = LocalContext.current
    // The `remember` block below captures this holder rather than `jalur` itself, so a different
    // lambda passed on a later recomposition is still the one the online reader calls.
    val state = rememberUpdatedState(jalur)
    // Dibuat sekali per komposisi supaya pembacanya tidak dibuat ulang di tiap rekomposisi.
    val gabungan = remember {
        // The YOLO reader gets the application context rather than the composition's context, so
        // the remembered reader does not hold on to the Activity.
        PembacaGabungan(PembacaYolo(context.applicationContext), PembacaDaring { state.value() })
    }
    // Melepas pembaca saat layar meninggalkan komposisi.
    DisposableEffect(Unit) { onDispose { gabungan.tutup() } }
    return gabungan
}

/** Layanan foto kolom untuk layar yang sedang terbuka; bawaannya layanan dengan nilai bawaan. */
val LocalFotoKolom: ProvidableCompositionLocal<LayananFotoKolom> = compositionLocalOf { LayananFotoKolom() }

/**
 * Draws a 48 dp round button in one of three states, checked in this order: a pending office read
 * (`fotoTertunda` set) shows an hourglass, a stored photo for the slot with no new capture under
 * review shows a green camera, and otherwise a scanner icon starts a capture. Each of the first
 * two states returns early, so the capture button and the reading sheet are never composed while
 * that state holds.
 */
@Composable
fun TombolBacaAngka(
    target: PenafsirAngka.TargetBaca,
    pembaca: PembacaAngka,
    onNilai: (String) -> Unit,
    modifier: Modifier = Modifier,
    idGardu: () -> String = { "" },
    idLaporan: () -> String = { "" },
    slot: String = "",
    fotoTertunda: FotoTertunda? = null,
) {
    // Tanpa kemampuan baca, tombol tidak ditampilkan sama sekali.
    if (!pembaca.tersedia) return

    val context = LocalContext.current
    val kolom = LocalFotoKolom.current
    // `bukaKamera` is handed to `jarak.buka` as a callback, so whether and when the camera
    // actually opens is decided by that object.
    val jarak = rememberPalangJarak(kolom.titikGardu)

    // Foto yang tersimpan untuk slot ini, kalau ada.
    val jalurNilai: String? = if (slot.isBlank()) null else kolom.jalur(slot)
    // Foto baru dari kamera yang sedang ditinjau di lembar baca.
    var jalurFoto by remember { mutableStateOf<String?>(null) }
    // Berkas tujuan kamera selama aplikasi kamera terbuka; disimpan juga bila aktivitas dibuat ulang.
    var fotoKamera by rememberSaveable { mutableStateOf<File?>(null) }
    // Foto sudah dititipkan ke antrean baca kantor, jadi tidak boleh dihapus saat lembar ditutup.
    var sudahDititip by remember { mutableStateOf(false) }

    // The result Intent is ignored; the captured image is found through `fotoKamera`, which must
    // be set before `launch`, because with `EXTRA_OUTPUT` the camera writes to the given URI
    // instead of returning the image.
    val ambilFoto = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val file = fotoKamera
        // Cleared before the checks so this file cannot be picked up by a later result; each
        // launch sets a fresh file.
        fotoKamera = null
        // Keberhasilan diukur dari isi berkas tujuan `EXTRA_OUTPUT`; berkas kosong dibuang.
        if (result.resultCode == Activity.RESULT_OK &&
            file != null && file.exists() && file.length() != 0L
        ) {
            // A non-null `jalurFoto` composes LembarBacaAngka further down, which starts reading
            // this file.
            jalurFoto = file.absolutePath
        } else {
            // Covers a cancelled capture and an empty output file; if no file was recorded, there
            // is nothing to delete.
            if (file != null) PhotoStore.delete(file.absolutePath)
        }
    }

    // Kuota foto diperiksa dulu; bila ditolak, kamera tidak dibuka.
    val bukaKamera: () -> Unit = {
        when (val keputusan = KuotaFoto.periksa(context)) {
            is KuotaFoto.Keputusan.Tolak -> Toast.makeText(
                context, keputusan.pesan, Toast.LENGTH_LONG,
            ).show()

            is KuotaFoto.Keputusan.Peringatan -> {
                // A warning only adds this toast, and capture then goes ahead exactly as in the
                // `Boleh` branch; `Tolak` shows its message and stops.
                Toast.makeText(
                    context, keputusan.pesan, Toast.LENGTH_LONG,
                ).show()
                // A new capture file is created for every launch, so an earlier photo is never
                // overwritten.
                val file = PhotoStore.newCaptureFile(context)
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, PhotoStore.uriFor(context, file))
                    // Lets the camera app write into the URI from PhotoStore.uriFor, which it
                    // needs for EXTRA_OUTPUT to work.
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
                // Tanpa aplikasi kamera, berkas kosongnya dibuang dan petugas diberi tahu.
                if (intent.resolveActivity(context.packageManager) == null) {
                    PhotoStore.delete(file.absolutePath)
                    Toast.makeText(
                        context,
                        "Tidak ada aplikasi kamera aktif di perangkat ini. Angka hanya boleh diisi " +
                            "dari hasil foto kamera — hidupkan aplikasi kamera bawaan, atau lapor " +
                            "ke kantor untuk membuka ketikan bagi regu ini.",
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    // Must be set before `launch`, since the result callback reads it to find the
                    // photo.
                    fotoKamera = file
                    ambilFoto.launch(intent)
                }
            }

            // Same capture steps as the warning branch, without the warning toast.
            KuotaFoto.Keputusan.Boleh -> {
                val file = PhotoStore.newCaptureFile(context)
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, PhotoStore.uriFor(context, file))
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
                if (intent.resolveActivity(context.packageManager) == null) {
                    PhotoStore.delete(file.absolutePath)
                    Toast.makeText(
                        context,
                        "Tidak ada aplikasi kamera aktif di perangkat ini. Angka hanya boleh diisi " +
                            "dari hasil foto kamera — hidupkan aplikasi kamera bawaan, atau lapor " +
                            "ke kantor untuk membuka ketikan bagi regu ini.",
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    fotoKamera = file
                    ambilFoto.launch(intent)
                }
            }
        }
    }

    // Kamera hanya dibuka lewat palang jarak ke titik gardu.
    val potret: () -> Unit = { jarak.buka(bukaKamera) }

    var lihatTertunda by remember { mutableStateOf(false) }

    // Foto slot ini sudah diambil dan masih menunggu dibaca kantor.
    if (fotoTertunda != null) {
        Box(
            modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable(
                    onClickLabel = "Lihat foto yang menunggu dibaca kantor",
                    role = Role.Button,
                ) { lihatTertunda = true },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.HourglassTop,
                "Sudah difoto, menunggu dibaca kantor",
                tint = primaryBlue,
            )
        }
        if (lihatTertunda) {
            val jalur = fotoTertunda.jalur
            val judul = "${target.label} — sudah difoto"
            PratinjauFoto(
                jalurFoto = jalur,
                judul = judul,
                catatan = "Angkanya mengisi kolom ini sendiri begitu jaringan kembali. " +
                    "Periksa sekarang selagi masih di gardu: kalau angkanya tidak terbaca jelas di foto ini, " +
                    "potret ulang — sesudah turun tidak ada yang bisa memperbaikinya.",
                onDismiss = { lihatTertunda = false },
            ) {
                // Potret ulang mencabut titipan lama lalu membuka kamera lagi.
                TombolPratinjau("Potret ulang") {
                    lihatTertunda = false
                    // `onBatalkan` runs before and independently of `potret`, so the queued read
                    // is withdrawn even if the quota check or the distance gate then keeps the
                    // camera closed.
                    fotoTertunda.onBatalkan()
                    potret()
                }
                TombolPratinjau("Sudah jelas", true) { lihatTertunda = false }
            }
        }
        // Returning here keeps the stored-photo and capture states hidden while an office read is
        // pending.
        return
    }

    var lihatFoto by remember { mutableStateOf(false) }

    // Slot ini sudah punya foto tersimpan dan belum ada foto baru yang sedang ditinjau.
    if (jalurNilai != null && jalurFoto == null) {
        Box(
            modifier.size(48.dp).clip(CircleShape).clickable(
                onClickLabel = "Lihat foto yang dipakai mengisi kolom ini",
                role = Role.Button,
            ) { lihatFoto = true },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.PhotoCamera, "Sudah ada fotonya — ketuk untuk melihat", tint = safeGreen)
        }
        if (lihatFoto) {
            val judul = "${target.label} — foto yang dipakai"
            PratinjauFoto(
                jalurFoto = jalurNilai,
                judul = judul,
                catatan = "Inilah foto yang angkanya dipakai mengisi kolom ini. " +
                    "Ia ikut terkirim ke EMS bersama laporan, sehingga penyelia bisa mengadu angkanya dengan " +
                    "fotonya. Periksa sekarang selagi masih di gardu.",
                onDismiss = { lihatFoto = false },
            ) {
                TombolPratinjau("Potret ulang") {
                    lihatFoto = false
                    // The stored photo is removed before `potret`, so it is gone even if no new
                    // photo is taken.
                    kolom.hapus(slot)
                    potret()
                }
                TombolPratinjau("Hapus foto") {
                    lihatFoto = false
                    // Only the stored photo is removed; the field's current value is left as it
                    // is, because `onNilai` is not called.
                    kolom.hapus(slot)
                }
                TombolPratinjau("Sudah jelas", true) { lihatFoto = false }
            }
        }
        return
    }

    // Default state: no pending read and no stored photo, or a new capture is under review, in
    // which case the sheet below is also shown.
    Box(
        modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(
                onClickLabel = "Potret angka di layar alat ukur",
                role = Role.Button,
            ) { potret() },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Default.DocumentScanner,
            "Potret angka dari layar alat ukur",
        )
    }

    // The sheet stays open while `jalurFoto` is non-null; `onTutup`, `onPakai` and `onFotoUlang`
    // each clear it, but `onTitip` only sets `sudahDititip`, because the sheet always follows
    // `onTitip` with `onPakai(…, true)`. That flag keeps `onTutup` from deleting a file the queued
    // BacaanTertunda still points to. `onPakai` with null text (queued without a number) leaves
    // the field untouched. The queued entry takes the officer's position from
    // `kolom.posisiPetugas()`; when that is null, both coordinates are queued as null.
    jalurFoto?.let { jalur ->
        LembarBacaAngka(
            jalurFoto = jalur,
            target = target.copy(slot = slot),
            pembaca = pembaca,
            onTutup = {
                if (!sudahDititip) PhotoStore.delete(jalur)
                sudahDititip = false
                jalurFoto = null
            },
            onPakai = { teks, dititip ->
                if (teks != null) onNilai(teks)
                if (!dititip) {
                    // Foto bukti disimpan untuk slot ini; tanpa slot fotonya dibuang.
                    if (!slot.isBlank()) {
                        // The photo is kept under this slot and the target's key as evidence for
                        // the value just written through `onNilai`.
                        kolom.simpan(slot, target.kunci, jalur)
                    } else {
                        // With no slot there is nowhere to keep the photo, so the file is removed
                        // even though its value was used.
                        PhotoStore.delete(jalur)
                    }
                }
                sudahDititip = false
                jalurFoto = null
            },
            onTitip = { nilai ->
                val posisi = kolom.posisiPetugas()
                GarduRepository.antrekanBacaan(
                    GarduRepository.BacaanTertunda(
                        idGardu(),
                        idLaporan(),
                        jalur,
                        target.kunci,
                        target.label,
                        target.satuan,
                        target.min,
                        target.maks,
                        nilai,
                        slot,
                        PhotoStore.isoNow(),
                        posisi?.first,
                        posisi?.second,
                    ),
                )
                sudahDititip = true
            },
            onFotoUlang = {
                PhotoStore.delete(jalur)
                sudahDititip = false
                jalurFoto = null
                potret()
            },
            // Hanya kolom dengan slot yang bisa menerima bacaan susulan.
            bisaTitip = !slot.isBlank(),
        )
    }
}

/**
 * Bottom sheet that reads the photo once per `jalurFoto` and shows one of four states: reading,
 * error, nothing read, or the reading. The main button then uses the machine reading, uses a typed
 * number while queuing the photo, or queues the photo with no number. Closing by any route calls
 * `onTutup`; the caller decides from its own state whether the photo is deleted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LembarBacaAngka(
    jalurFoto: String,
    target: PenafsirAngka.TargetBaca,
    pembaca: PembacaAngka,
    onTutup: () -> Unit,
    /** `dititip` = foto sudah masuk antrean baca kantor, jadi tidak disimpan sebagai bukti kolom di sini. */
    onPakai: (teks: String?, dititip: Boolean) -> Unit,
    onTitip: (Double?) -> Unit,
    onFotoUlang: () -> Unit,
    /** Boleh menitipkan fotonya ke kantor untuk dibaca susulan. */
    bisaTitip: Boolean,
) {
    val vpsTersambung by GarduRepository.isVpsConnected.collectAsState()
    // Recomputed whenever the connection flow emits; it decides whether the error state offers a
    // typing field and whether the "Ketik manual" button appears.
    val bolehKetik = KemampuanBaca.bolehKetik(!vpsTersambung)
    // Starts as true, so before the effect has run, the first frame shows the spinner and the main
    // button is disabled.
    var membaca by remember { mutableStateOf(true) }
    var bacaan by remember { mutableStateOf<PenafsirAngka.Bacaan?>(null) }
    var galat by remember { mutableStateOf<String?>(null) }
    var idBacaan by remember { mutableStateOf<String?>(null) }
    var ketikan by remember { mutableStateOf("") }
    var fotoTampil by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on the path: a new path restarts the read, and leaving the composition cancels it
    // before the state below is written.
    LaunchedEffect(jalurFoto) {
        membaca = true
        val hasil = pembaca.baca(jalurFoto, target)
        // Only a raw result is interpreted against the target; a null result leaves `bacaan` null,
        // which shows as "nothing read" unless `galat` is set.
        bacaan = hasil.hasil?.let { PenafsirAngka.tafsir(it, target) }
        galat = hasil.galat
        idBacaan = hasil.idBacaan
        membaca = false
    }

    // Swiping or tapping outside the sheet does the same as "Batal" or "Tutup".
    ModalBottomSheet(onDismissRequest = onTutup) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 28.dp),
        ) {
            Text(target.label, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The `!!` on min and maks relies on `punyaRentang` being true only when both are set.
            // The unit is appended straight after the upper bound, with no space.
            if (target.punyaRentang) {
                Text(
                    "wajar ${PenafsirAngka.tulisAngka(target.min!!)}–${PenafsirAngka.tulisAngka(target.maks!!)}${target.satuan ?: ""}",
                    color = onSurfaceVariant,
                    fontSize = 11.5.sp,
                )
            }

            PratinjauMelebar(
                jalurFoto,
                "Foto untuk ${target.label}",
                { fotoTampil = true },
                Modifier.padding(top = 10.dp),
            )
            Text(
                "Ketuk foto untuk memperbesar dan memastikan angkanya terbaca jelas.",
                modifier = Modifier.padding(top = 4.dp),
                color = onSurfaceVariant,
                fontSize = 10.5.sp,
            )

            // "Potret ulang" goes through `onFotoUlang`, which in the caller deletes this photo
            // and clears `jalurFoto`, so this sheet leaves the composition and the camera opens
            // again.
            if (fotoTampil) {
                PratinjauFoto(jalurFoto, target.label, onDismiss = { fotoTampil = false }) {
                    TombolPratinjau("Potret ulang") {
                        fotoTampil = false
                        onFotoUlang()
                    }
                    TombolPratinjau("Sudah jelas", true) { fotoTampil = false }
                }
            }

            when {
                // Order matters: an error takes precedence over any interpreted reading, and
                // "nothing read" only shows when there is no error.
                membaca -> {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator()
                        Text("Membaca angka di foto…", fontSize = 13.sp)
                    }
                }

                // Within the error state, typing is offered first when `bolehKetik` allows it;
                // otherwise the text depends on whether the photo can be queued for the office.
                galat != null -> {
                    Column(Modifier.fillMaxWidth().padding(vertical = 16.dp)) {
                        Text(
                            "Angka tidak dapat dibaca: $galat",
                            color = onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                        if (bolehKetik) {
                            Text(
                                "Ketik angka yang terlihat di layar alat. Fotonya ikut terkirim dan " +
                                    "dibaca kantor saat jaringan kembali.",
                                modifier = Modifier.padding(top = 10.dp),
                                color = onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                            val satuan = target.satuan
                            // This field exists only in the error state, so in every other state
                            // `ketikan` stays empty and `nilaiKetikan` is null.
                            OutlinedTextField(
                                value = ketikan,
                                onValueChange = { ketikan = it },
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                label = { Text(target.label) },
                                suffix = if (satuan == null) null else ({ Text(satuan) }),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                singleLine = true,
                            )
                        } else if (bisaTitip) {
                            Text(
                                "Tidak apa-apa — tekan \"Simpan foto, baca nanti\". " +
                                    "Fotonya tersimpan di ponsel dan dibaca kantor begitu jaringan " +
                                    "kembali; angkanya akan mengisi kolom ini sendiri. Buka lagi " +
                                    "formulir ini untuk meninjau sebelum kirim.",
                                modifier = Modifier.padding(top = 10.dp),
                                color = onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                        } else {
                            Text(
                                "Kolom ini tidak punya tempat untuk menerima bacaan susulan, jadi " +
                                    "fotonya tidak bisa dititipkan. Coba potret ulang saat sinyal membaik.",
                                modifier = Modifier.padding(top = 8.dp),
                                color = onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }

                // In this state the main button stays disabled with "Belum ada angka", because
                // queuing needs an error and there is no typed value.
                bacaan == null ->
                    Text(
                        "Tidak ada angka yang terbaca. Dekatkan kamera ke layar alat ukur, hindari silau dan bayangan, dan usahakan angkanya tegak.",
                        modifier = Modifier.padding(vertical = 20.dp),
                        color = onSurfaceVariant,
                        fontSize = 13.sp,
                    )

                else -> {
                    // `bacaan` is a delegated `var`, which Kotlin cannot smart-cast, so `!!` is
                    // used even though this branch is reached only when it is non-null.
                    Text(
                        "${bacaan!!.teks}${target.satuan ?: ""}",
                        modifier = Modifier.padding(top = 10.dp),
                        fontSize = 40.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = FontFamily.Monospace,
                    )
                    // Shown as a warning only; the value is still offered and used as read.
                    if (bacaan!!.diLuarRentang) {
                        Text(
                            "Di luar rentang wajar untuk besaran ini. Angkanya tetap dipakai " +
                                "apa adanya dan ditandai untuk diperiksa kantor — potret ulang " +
                                "kalau layar alatnya memang tidak terbaca jelas.",
                            color = onSurfaceVariant,
                            fontSize = 11.5.sp,
                        )
                    }
                    if (bacaan!!.mesinRagu) {
                        Text(
                            "Mesin membaca lebih dari satu angka pada foto ini. Pastikan yang di atas benar sebelum dipakai.",
                            color = onSurfaceVariant,
                            fontSize = 11.5.sp,
                        )
                    }
                }
            }

            Row(
                Modifier.fillMaxWidth().padding(top = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(
                    onClick = onTutup,
                    modifier = Modifier.weight(1f),
                ) {
                    // Both labels call `onTutup`; after an error the wording says the photo will
                    // be discarded.
                    Text(if (galat != null) "Buang foto" else "Batal", maxLines = 1)
                }
                // Accepts a decimal comma: "12,5 " becomes 12.5, "1.234,5" becomes "1.234.5" and
                // fails to parse (null), and an empty field gives null.
                val nilaiKetikan = ketikan.replace(',', '.').trim().toDoubleOrNull()
                // Menitipkan foto tanpa angka hanya berarti bila pembacaan memang gagal.
                val bisaTitipSekarang = bisaTitip && galat != null
                // Three paths, in the same order as the label below. With no reading and a typed
                // 230, `onTitip(230.0)` runs first and then `onPakai` with the formatted text and
                // `dititip = true`. With no reading and no number but queuing allowed, the photo
                // is queued with a null value. With a reading, the result is reported as
                // machine-read and the text is used with `dititip = false`, so the caller stores
                // or deletes the photo.
                Button(
                    onClick = {
                        val nilaiBacaan = bacaan
                        if (nilaiBacaan == null) {
                            if (nilaiKetikan != null) {
                                onTitip(nilaiKetikan)
                                onPakai(PenafsirAngka.tulisAngka(nilaiKetikan), true)
                            } else if (bisaTitipSekarang) {
                                onTitip(null)
                                onPakai(null, true)
                            }
                        } else {
                            // The reading's own id is reported, so the report is sent only when
                            // the reader returned one.
                            laporkan(scope, idBacaan, nilaiBacaan.nilai, SumberAngka.MESIN)
                            onPakai(nilaiBacaan.teks, false)
                        }
                    },
                    modifier = Modifier.weight(1.4f),
                    enabled = !membaca && (bacaan != null || nilaiKetikan != null || bisaTitipSekarang),
                ) {
                    // Labels follow the same precedence as the click handler, so the text always
                    // names the action that will run.
                    Text(
                        when {
                            bacaan != null -> "Pakai angka ini"
                            nilaiKetikan != null -> "Pakai angka ketikan"
                            bisaTitipSekarang -> "Simpan foto, baca nanti"
                            else -> "Belum ada angka"
                        }
                    )
                }
            }

            // Closes without using anything; the caller deletes the photo unless it was queued.
            TextButton(onClick = onTutup, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Tutup")
            }
            // Reports the read as replaced by typing and then closes the sheet. Because
            // KolomAngkaUkur sets `readOnly` from the same `bolehKetik` expression, the field is
            // editable whenever this button is shown.
            if (bolehKetik) {
                TextButton(
                    onClick = {
                        laporkan(scope, idBacaan, null, SumberAngka.KETIK_MANUAL)
                        onTutup()
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) {
                    Text("Ketik manual")
                }
            }
        }
    }
}

/** Laporan hasil baca ke server; tidak dikirim bila bacaan tidak punya id. */
private fun laporkan(
    scope: CoroutineScope,
    idBacaan: String?,
    nilai: Double?,
    sumber: String,
) {
    // Without an id there is nothing to attach the report to, so the call quietly does nothing.
    val id = idBacaan ?: return
    // The report is not a child of the sheet's scope, so closing the sheet right after does not
    // cancel it.
    scope.launch(NonCancellable) { laporkanHasilBaca(id, nilai, sumber) }
}

// ══════════════════════════════════════════════════════════════════════════════
//  KOLOM ANGKA MANUAL + TOMBOL BACA ANGKA
// ══════════════════════════════════════════════════════════════════════════════

/**
 * Kolom angka dengan tombol "Baca angka dari foto" sebagai ikon di ujungnya.
 *
 *  • tanda " *" pada label kalau kolomnya wajib;
 *  • warna kolom berubah selama foto slot itu masih menunggu dibaca kantor.
 */
@Composable
fun KolomAngkaUkur(
    label: String,
    nilai: String,
    onNilai: (String) -> Unit,
    target: PenafsirAngka.TargetBaca,
    pembaca: PembacaAngka,
    slot: String,
    modifier: Modifier = Modifier,
    idGardu: () -> String = { "" },
    idLaporan: () -> String = { "" },
    wajib: Boolean = false,
    fotoTertunda: FotoTertunda? = null,
) {
    val vpsTersambung by GarduRepository.isVpsConnected.collectAsState()
    // Same expression as in LembarBacaAngka, so the field's read-only state and the sheet's typing
    // options change together with the connection.
    val bolehKetik = KemampuanBaca.bolehKetik(!vpsTersambung)
    // A pending office read changes the colours and the placeholder here, and makes
    // TombolBacaAngka show its hourglass state.
    val ditunggu = fotoTertunda != null
    val warnaKolom = if (ditunggu) {
        OutlinedTextFieldDefaults.colors(
            unfocusedBorderColor = primaryBlue,
            focusedBorderColor = primaryBlue,
            unfocusedLabelColor = primaryBlue,
            unfocusedContainerColor = surfaceContainerHigh,
            focusedContainerColor = surfaceContainerHigh,
        )
    } else {
        OutlinedTextFieldDefaults.colors()
    }
    // `onNilai` is used both for typing and, through the trailing button, for values taken from a
    // photo, so either source replaces the field's text.
    OutlinedTextField(
        value = nilai,
        onValueChange = onNilai,
        modifier = modifier.height(56.dp),
        // Tanpa izin ketik, angka hanya bisa datang dari foto.
        readOnly = !bolehKetik,
        label = {
            Text(
                buildAnnotatedString {
                    append(label)
                    // The asterisk only changes the label; nothing in this field enforces that a
                    // value is present.
                    if (wajib) {
                        withStyle(SpanStyle(color = errorRed, fontWeight = FontWeight.Bold)) {
                            append(" *")
                        }
                    }
                },
                fontSize = 11.sp,
                maxLines = 1,
            )
        },
        placeholder = if (ditunggu) ({ Text("Menunggu dibaca kantor") }) else null,
        trailingIcon = {
            TombolBacaAngka(
                target = target,
                pembaca = pembaca,
                onNilai = onNilai,
                idGardu = idGardu,
                idLaporan = idLaporan,
                slot = slot,
                fotoTertunda = fotoTertunda,
            )
        },
        singleLine = true,
        colors = warnaKolom,
    )
}
