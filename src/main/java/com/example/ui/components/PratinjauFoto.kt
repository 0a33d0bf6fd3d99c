/*
 * Compose pieces for showing a locally stored photo: a square cropped thumbnail, a full-width
 * fitted preview, and a full-screen dialog viewer. The two small views only report taps through
 * their callback, so the caller chooses what a tap does, for example showing the viewer. The
 * viewer keeps its zoom and offset in its own remembered state and changes them from pinch, drag
 * and double-tap gestures. Its bottom action row is filled by the caller, usually with
 * TombolPratinjau buttons that split the row's width equally.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import java.io.File

/**
 * Thumbnail kotak sebuah foto (dipotong `ContentScale.Crop`) yang bisa diketuk, misalnya untuk
 * membuka [PratinjauFoto].
 */
@Composable
fun JempolFoto(
    jalurFoto: String,
    deskripsi: String,
    ukuran: Dp,
    onKetuk: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tap detector is keyed on jalurFoto, so it restarts when a different photo path is passed
    // in.
    AsyncImage(
        model = File(jalurFoto),
        contentDescription = deskripsi,
        contentScale = ContentScale.Crop,
        modifier = modifier
            .size(ukuran)
            .clip(RoundedCornerShape(6.dp))
            .pointerInput(jalurFoto) { detectTapGestures(onTap = { onKetuk() }) },
    )
}

/**
 * Seperti [JempolFoto], tapi melebar selebar induknya dengan tinggi tetap dan diskalakan
 * `ContentScale.Fit` (bukan `Crop`), sehingga tidak ada bagian foto yang terpotong.
 */
@Composable
fun PratinjauMelebar(
    jalurFoto: String,
    deskripsi: String,
    onKetuk: () -> Unit,
    modifier: Modifier = Modifier,
    tinggi: Dp = 170.dp,
) {
    // Clipping comes before the background, so the dark fill also gets rounded corners. It shows
    // in the empty bands that Fit leaves when the photo's aspect ratio differs from the box.
    AsyncImage(
        model = File(jalurFoto),
        contentDescription = deskripsi,
        contentScale = ContentScale.Fit,
        modifier = modifier
            .fillMaxWidth()
            .height(tinggi)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF0B0B0F))
            .pointerInput(jalurFoto) { detectTapGestures(onTap = { onKetuk() }) },
    )
}

/**
 * Full-screen viewer for the photo at `jalurFoto`, with pinch zoom, panning and double-tap reset.
 * A header shows `judul` and `catatan` (or a usage hint when it is null), and a bottom bar
 * holds the caller's actions. Closing by dismiss or by the close button calls `onDismiss`.
 */
@Composable
fun PratinjauFoto(
    jalurFoto: String,
    judul: String,
    catatan: String? = null,
    onDismiss: () -> Unit,
    /** Tombol-tombol tindakan di baris bawah overlay (lihat [TombolPratinjau]). */
    content: @Composable RowScope.() -> Unit = {},
) {
    // Zoom factor, where 1 means unzoomed; the gesture handlers keep it within 1..6. It is
    // remembered in this composable, so each time PratinjauFoto enters the composition it starts
    // at 1.
    var skala by remember { mutableFloatStateOf(1f) }
    // Translation in pixels applied by graphicsLayer. It is forced back to zero whenever the zoom
    // returns to 1, so an unzoomed photo is always centred.
    var geser by remember { mutableStateOf(Offset.Zero) }

    // Turning off the platform default width lets the dialog cover the whole screen instead of a
    // narrow centred card.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0B0B0F))) {
            // A path starting with "http" is passed to Coil as a URL string; anything else is
            // loaded as a File, unlike the thumbnails, which always use File.
            AsyncImage(
                model = if (jalurFoto.startsWith("http")) jalurFoto else File(jalurFoto),
                contentDescription = judul,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = skala,
                        scaleY = skala,
                        translationX = geser.x,
                        translationY = geser.y,
                    )
                    .pointerInput(Unit) {
                        // skala is assigned before geser is computed, so the pan check sees the
                        // new zoom. From skala 2, a pinch with zoom 1.5 gives 3, and the pan is
                        // added. A pinch with zoom 0.3 gives 0.6, which is clamped to 1, so geser
                        // resets to Zero.
                        detectTransformGestures { _, pan, zoom, _ ->
                            skala = (skala * zoom).coerceIn(1f, 6f)
                            geser = if (skala <= 1f) Offset.Zero else geser + pan
                        }
                    }
                    .pointerInput(Unit) {
                        // This is a separate pointerInput, so double-tap detection runs alongside
                        // the transform detector. When zoomed, it returns to 1 and clears the
                        // offset. At 1, it jumps to 2.5 and keeps geser, which is already zero.
                        detectTapGestures(onDoubleTap = {
                            if (skala > 1f) { skala = 1f; geser = Offset.Zero } else skala = 2.5f
                        })
                    },
            )
            // Header: judul, catatan, dan tombol tutup.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xCC000000))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight takes all the width the close button does not use, which keeps that
                // button at the right edge however long the title is.
                Column(modifier = Modifier.weight(1f)) {
                    Text(judul, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // When catatan is null, this shows a fixed Indonesian hint about pinching and
                    // double-tapping.
                    Text(
                        catatan ?: "Cubit untuk memperbesar, ketuk dua kali untuk mengembalikan.",
                        color = Color(0xFFD5D8DE), fontSize = 10.5.sp, lineHeight = 15.sp,
                    )
                }
                // This closes the viewer through the same callback as the dialog's own dismiss
                // request, so the caller handles both cases in one place.
                IconButton(onClick = onDismiss) {
                    ComposableSingletonsPratinjauFoto.ikonTutup()
                }
            }
            // Tindakan: apa yang muncul ditentukan pemanggil lewat `content`, bukan disusun
            // komponen ini.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color(0xCC000000))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { content() }
        }
    }
}

/** Tombol tindakan untuk baris bawah [PratinjauFoto]; `utama` memilih tombol penuh, selain itu bergaris tepi. */
@Composable
fun RowScope.TombolPratinjau(teks: String, utama: Boolean = false, onKlik: () -> Unit) {
    // Each button takes weight 1f, so n buttons split the row into n equal widths. maxLines = 1
    // keeps long labels from making the bar taller. The outlined variant uses white content and a
    // translucent white border so it stays visible on the dark bar.
    if (utama) Button(onClick = onKlik, modifier = Modifier.weight(1f)) { Text(teks, fontSize = 12.sp, maxLines = 1) }
    else OutlinedButton(
        onClick = onKlik,
        modifier = Modifier.weight(1f),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
        border = BorderStroke(1.dp, Color(0x88FFFFFF)),
    ) { Text(teks, fontSize = 12.sp, maxLines = 1) }
}
