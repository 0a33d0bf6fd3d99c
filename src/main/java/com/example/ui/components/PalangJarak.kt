package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.data.PenjagaJarak
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Penghalang pengambilan data dari jarak terlalu jauh: aksi baru dijalankan setelah
 * posisi perangkat terbukti cukup dekat dengan titik gardu.
 */
class PalangJarak internal constructor(
    private val mulai: (aksi: () -> Unit) -> Unit,
) {
    /**
     * Cek jarak, lalu: kalau boleh, [aksi] dijalankan langsung; kalau tidak,
     * dialog penahan ditampilkan dan [aksi] baru jalan setelah pemeriksaan ulang lolos.
     */
    fun tahan(aksi: () -> Unit) = mulai(aksi)

    /**
     * Palang yang meneruskan [aksi] ke pemeriksaan; pemeriksaan yang memutuskan kapan aksi itu
     * dijalankan. The action may run immediately, later, or never, depending only on the check.
     */
    fun buka(aksi: () -> Unit) = mulai(aksi)

    /** Membungkus [aksi] supaya selalu melewati pemeriksaan jarak lebih dulu. */
    fun awalan(aksi: () -> Unit): () -> Unit = { mulai(aksi) }
}

@Composable
fun rememberPalangJarak(titikGardu: () -> Pair<Double, Double>?): PalangJarak {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val titik = rememberUpdatedState(titikGardu)
    val memeriksa = remember { mutableStateOf(false) }
    val tertahan = remember { mutableStateOf<PenjagaJarak.Hasil?>(null) }
    // Aksi asli disimpan begitu ditekan, supaya bisa dijalankan ulang dari kartu.
    val aksiTertunda = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Satu-satunya tempat jarak diperiksa: aksi disimpan dulu, lalu hanya dijalankan
    // kalau hasil pemeriksaan Boleh; selain itu hasilnya ditampilkan sebagai penahan.
    fun cek(aksi: () -> Unit) {
        // The action is stored before the coroutine starts so "Coba lagi" can rerun it; a second
        // press while a check runs replaces it, and each finished check runs the action it was
        // started with.
        aksiTertunda.value = aksi
        scope.launch {
            memeriksa.value = true
            // The point is read through the updated state at check time, so a new gardu coordinate
            // applies without rebuilding PalangJarak.
            val r = PenjagaJarak.periksa(ctx, titik.value())
            memeriksa.value = false
            // Only Boleh runs the action; every other result, including a missing position, blocks
            // it.
            if (r is PenjagaJarak.Hasil.Boleh) {
                // Clearing both states on success closes any earlier blocking dialog and forgets
                // the stored action, so it cannot be replayed.
                tertahan.value = null
                aksiTertunda.value = null
                aksi()
            } else {
                tertahan.value = r
            }
        }
    }
    // Created once and kept across recompositions; it calls the local cek, which uses only
    // remembered state and scope.
    val jarak = remember { PalangJarak(mulai = { aksi -> cek(aksi) }) }

    // Shown while a check runs; it has no buttons and ignores dismissal, so the check cannot be
    // skipped.
    if (memeriksa.value) {
        AlertDialog(
            onDismissRequest = {}, // sengaja tidak bisa ditutup selama pemeriksaan
            icon = { Icon(Icons.Default.GpsFixed, null) },
            title = { Text("Memastikan posisi dulu", fontWeight = FontWeight.Bold) },
            text = {
                Text("Foto direkam dari perangkat ini, dan tidak ada cara membuktikan asalnya " +
                     "dari mana. Data dari jarak jauh tidak bisa dighoróbánkan di kantor — " +
                     "pastikan posisi GPS-mu sudah menetap.")
            },
            confirmButton = {},
        )
    }

    // A non-null result means a check finished without Boleh; the dialog stays up until Batal,
    // dismissal, or a later check that passes, and "Coba lagi" reuses the stored action.
    tertahan.value?.let { hasil ->
        AlertDialog(
            onDismissRequest = { tertahan.value = null },
            icon = { Icon(Icons.Default.PinDrop, null, tint = Color(0xFFF57F17)) },
            title = {
                Text(
                    "Foto belum bisa diambil",
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Text(penjelasan(hasil), fontSize = 13.sp)
            },
            confirmButton = {
                TextButton(
                    onClick = { aksiTertunda.value?.let { cek(it) } },
                ) { Text("Coba lagi") }
            },
            dismissButton = {
                TextButton(onClick = { tertahan.value = null; aksiTertunda.value = null }) { Text("Batal") }
            },
        )
    }

    return jarak
}

/**
 * Boleh gives an empty text because the blocking dialog only appears for other results.
 */
private fun penjelasan(hasil: PenjagaJarak.Hasil): String = when (hasil) {
    is PenjagaJarak.Hasil.TerlaluJauh ->
        "Posisi Anda terbaca ${tulisMeter(hasil.jarakM)} dari titik gardu, sementara " +
        "kantor membatasi ${tulisMeter(hasil.radiusM)}" +
        (if (hasil.ketelitianM > 0.0) " (ketelitian GPS ±${tulisMeter(hasil.ketelitianM)} sudah dihitung sebagai kelonggaran)" else "") +
        ".\n\n" +
        "Mendekatlah ke gardu lalu coba lagi. Kalau Anda memang sudah berdiri di gardunya, " +
        "koordinat gardu ini di data induk yang keliru — laporkan ke kantor supaya " +
        "diperbaiki atau palangnya dimatikan; jangan memotret dari tempat lain."

    is PenjagaJarak.Hasil.TanpaPosisi ->
        hasil.sebab + "\n\n" +
        "Selama posisi tidak diketahui, foto tidak bisa diambil: palang ini tidak berarti " +
        "apa-apa kalau bisa dilewati dengan mematikan GPS."

    PenjagaJarak.Hasil.Boleh -> ""
}

/**
 * Rounds to whole metres, e.g. 152.6 becomes "153 m" and 152.4 becomes "152 m".
 */
internal fun tulisMeter(v: Double) = "${v.roundToInt()} m"
