/*
 * Builds the account screen as a scrolling column of cards for the user's profile, device and sync
 * status, app info and logging out. State lives in the repository's flows, which are collected
 * here so the screen redraws when they change. One local flag, syncSedangJalan, is shared by the
 * refresh and logout actions and disables their buttons while work runs. Refreshing calls
 * syncWithVps and only then flushPendingQueue. Logging out first shows a confirmation panel
 * whenever measurements are still waiting. Kotak and Baris supply the card and label/value row
 * layouts used by every section.
 */
package com.example.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.GarduRepository
import com.example.data.RiwayatKirim
import com.example.ui.theme.errorRed
import com.example.ui.theme.onSurface
import com.example.ui.theme.onSurfaceVariant
import com.example.ui.theme.safeGreen
import com.example.ui.theme.surfaceContainerHigh
import com.example.ui.theme.surfaceContainerLowest
import com.example.ui.theme.warningAmber

import kotlinx.coroutines.launch

/**
 * Holds no data of its own beyond three remembered UI flags; everything else is read from
 * GarduRepository and RiwayatKirim.
 */
@Composable
fun AkunScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState turns each flow into Compose state, so a change in connection, queue size or
    // sync message recomposes the screen.
    val isConnected by GarduRepository.isVpsConnected.collectAsState()
    val jumlahMenunggu by RiwayatKirim.jumlahMenunggu.collectAsState()
    val lastSyncMessage by GarduRepository.lastSyncMessage.collectAsState()

    // Shared busy flag: it disables the refresh button and both logout buttons, and logout sets it
    // too so neither action can start while the other runs.
    var syncSedangJalan by remember { mutableStateOf(false) }
    // Null hides the result text; each refresh clears it before starting so an old result never
    // shows beside a new attempt.
    var syncMessage by remember { mutableStateOf<String?>(null) }
    // Konfirmasi keluar tampil saat masih ada pengukuran yang belum sampai EMS.
    var konfirmasiKeluar by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            text = "Akun",
            color = onSurface,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )

        // PROFIL
        Kotak("PETUGAS") {
            // These flows are collected inside the card content, so the profile values are read
            // within that lambda.
            val namaTeknisi by GarduRepository.namaTeknisi.collectAsState()
            val garduDiikuti by GarduRepository.selectedGarduList.collectAsState()
            val unitKerja by GarduRepository.unitKerja.collectAsState()
            // Baris profil dibaca dari sesi; kuncinya nama dan unit, jadi baris itu digambar ulang
            // begitu profil tersimpan. Nilai kosong tampil "-".
            key(namaTeknisi, unitKerja) { ComposableSingletonsAkunScreenKt.barisProfil(this) }
            // Shows the list size, so an empty list reads "0 gardu" rather than "-", because the
            // text is never blank.
            Baris("Gardu yang diikuti", "${garduDiikuti.size} gardu")
        }

        // SINKRONISASI DAN KONEKSI
        Kotak("PERANGKAT") {
            Baris("Server", "server.example", monospace = true)
            // Colour and text follow the same flag: offline shows amber to warn that sends are
            // being queued.
            Baris(
                label = "Sambungan",
                value = if (isConnected) "Tersambung" else "Luring — kiriman mengantre",
                valueColor = if (isConnected) safeGreen else warningAmber
            )
            // A count of 3 shows "3 pengukuran" in amber; 0 shows "Tidak ada" in the normal
            // colour.
            Baris(
                label = "Belum sampai EMS",
                value = if (jumlahMenunggu > 0) "$jumlahMenunggu pengukuran" else "Tidak ada",
                valueColor = if (jumlahMenunggu > 0) warningAmber else onSurface
            )
            // The row appears only once a sync message exists; a blank message still shows "-"
            // through Baris.
            lastSyncMessage?.let { Baris("Sinkron terakhir", it) }
            syncMessage?.let {
                Text(
                    text = it,
                    color = onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            // The flag is set and the message cleared before launching, so the button disables at
            // once and a second tap cannot start a parallel sync.
            OutlinedButton(
                onClick = {
                    syncSedangJalan = true
                    syncMessage = null
                    scope.launch {
                        // When the sync fails, the queue flush is skipped and terkirim stays 0, so
                        // the failure message wins.
                        val ok = GarduRepository.syncWithVps()
                        // Kiriman yang tertahan langsung dikirim setelah sinkron berhasil.
                        val terkirim = if (ok) GarduRepository.flushPendingQueue() else 0
                        // Cases are checked in order. With ok true and terkirim 2 the text is
                        // "Data disegarkan; 2 kiriman tertahan berhasil dikirim."; with nothing
                        // flushed it is the plain refresh message.
                        syncMessage = when {
                            !ok -> "Gagal menghubungi EMS. Periksa jaringan lalu coba lagi."
                            terkirim > 0 -> "Data disegarkan; $terkirim kiriman tertahan berhasil dikirim."
                            else -> "Data gardu disegarkan dari EMS."
                        }
                        // Cleared only after the message is set, at the end of the coroutine.
                        syncSedangJalan = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(44.dp).testTag("btn_segarkan"),
                enabled = !syncSedangJalan,
                shape = RoundedCornerShape(10.dp)
            ) {
                Icon(
                    Icons.Default.Sync,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(6.dp))
                // The label follows the busy flag, so it also reads "Menyegarkan…" while a logout
                // is running.
                Text(if (syncSedangJalan) "Menyegarkan…" else "Segarkan data", fontSize = 13.sp)
            }
            Text(
                text = "Daftar gardu yang tampil dibatasi server sesuai wilayah kerja Anda.",
                color = onSurfaceVariant,
                fontSize = 11.sp
            )
        }

        // APLIKASI
        Kotak("APLIKASI", ComposableSingletonsAkunScreenKt.barisAplikasi)

        // KELUAR AKUN
        if (konfirmasiKeluar) {
            // While konfirmasiKeluar is true, this panel takes the place of the single logout
            // button, so only one button tagged btn_keluar exists at a time.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(surfaceContainerHigh)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Reads the live count, so the number updates if the queue drains while the panel
                // is open.
                Text(
                    text = "$jumlahMenunggu pengukuran belum sampai EMS.",
                    color = onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Kirimannya tetap tersimpan di ponsel ini dan baru berangkat setelah Anda masuk lagi dengan akun yang sama. Jangan hapus data aplikasi.",
                    color = onSurfaceVariant,
                    fontSize = 12.sp
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel only hides the panel; nothing is sent or cleared.
                    TextButton(
                        onClick = { konfirmasiKeluar = false },
                        modifier = Modifier.weight(1f),
                        content = ComposableSingletonsAkunScreenKt.isiTombolBatal
                    )
                    // Confirming logs out without checking the count again, accepting that queued
                    // measurements stay on the device.
                    TombolKeluar(
                        modifier = Modifier.weight(1f),
                        disabled = syncSedangJalan,
                        isi = ComposableSingletonsAkunScreenKt.isiTombolKeluar,
                        onClick = {
                            syncSedangJalan = true
                            scope.launch {
                                // The toast is shown only after the suspend logout call returns,
                                // using the context captured when the screen was composed.
                                GarduRepository.logout()
                                Toast.makeText(context, "Berhasil keluar", Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }
            }
        } else {
            // With 0 waiting it logs out directly. With any waiting it only opens the confirmation
            // panel.
            TombolKeluar(
                modifier = Modifier.fillMaxWidth(),
                disabled = syncSedangJalan,
                onClick = {
                    if (jumlahMenunggu > 0) konfirmasiKeluar = true
                    else {
                        syncSedangJalan = true
                        scope.launch {
                            GarduRepository.logout()
                            Toast.makeText(context, "Berhasil keluar", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            )
        }
    }
}

// Gabungkan jenis dan nama unit tanpa mengulang jenis yang sudah tertulis di nama.
fun namaUnit(jenis: String, nama: String): String {
    // Blank parts are dropped: ("", "Kota") gives "Kota" and ("ULP", " ") gives "ULP".
    if (jenis.isBlank()) return nama
    if (nama.isBlank()) return jenis
    // The prefix check ignores case: ("ULP", "ulp Kota") returns "ulp Kota" unchanged, while
    // ("ULP", "Kota") gives "ULP Kota".
    return if (nama.startsWith(jenis, ignoreCase = true)) nama else "$jenis $nama"
}

/**
 * A rounded card with a small bold caption; the caller's content follows the caption in the same
 * column.
 */
@Composable
internal fun Kotak(
    label: String,
    konten: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surfaceContainerLowest)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            label,
            color = onSurfaceVariant,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp
        )
        // The content runs in the card's ColumnScope, so each item it emits gets the card's 8dp
        // spacing.
        konten()
    }
}

/**
 * A label/value row. A blank value is shown as "-", and monospace switches only the value's font.
 */
@Composable
internal fun Baris(
    label: String,
    value: String,
    monospace: Boolean = false,
    valueColor: Color = onSurface
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The fixed 118dp label width keeps the values of stacked rows lined up in one column.
        Text(
            text = label,
            color = onSurfaceVariant,
            fontSize = 12.sp,
            modifier = Modifier.width(118.dp)
        )
        // The weight gives the value all remaining width, so long values wrap inside the row
        // instead of pushing the label.
        Text(
            text = value.ifBlank { "-" },
            color = valueColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * The red logout button. isi defaults to an icon plus "Keluar Akun", and the confirmation panel
 * passes its own content instead.
 */
@Composable
private fun TombolKeluar(
    disabled: Boolean,
    modifier: Modifier,
    isi: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Keluar Akun", fontWeight = FontWeight.Bold, fontSize = 13.sp)
    },
    onClick: () -> Unit
) {
    // disabled is inverted into enabled, and the height and test tag are added after any modifier
    // the caller passes.
    Button(
        onClick = onClick,
        modifier = modifier.height(44.dp).testTag("btn_keluar"),
        enabled = !disabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = errorRed),
        content = isi
    )
}
