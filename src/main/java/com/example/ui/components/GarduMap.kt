/*
 * Draws the substation map inside Compose by hosting one osmdroid MapView through AndroidView.
 * Substations at exactly 0,0 are dropped first, and if none remain an empty-state box is shown and
 * no map is built. Otherwise one remembered MapView is configured, its pause and resume follow the
 * screen lifecycle, and its markers are rebuilt from the filtered list each time the update lambda
 * runs. The selected substation `terpilih` is shared state: a marker tap sets it, the card's close
 * button clears it, and it picks both the enlarged marker icon and the detail card shown over the
 * map. The camera is fitted to the bounding box of all markers once the map has a real size, and a
 * legend below counts markers by status plus those left off the map.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.foundation.layout.PaddingValues
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.runtime.DisposableEffect
import com.example.model.Substation
import com.example.model.SubstationStatus
import com.example.ui.theme.errorRed
import com.example.ui.theme.onSurface
import com.example.ui.theme.onSurfaceVariant
import com.example.ui.theme.primaryBlue
import com.example.ui.theme.safeGreen
import com.example.ui.theme.surfaceContainer
import com.example.ui.theme.surfaceContainerLowest
import com.example.ui.theme.warningAmber
import java.io.File
import java.util.Locale
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Peta sebaran gardu: osmdroid + tile OpenStreetMap yang di-cache oleh osmdroid.
 * Penanda bulat berwarna status; sentuh penanda = kartu detail singkat + aksi
 * (Detail Gardu / Navigasi GPS). Siklus hidup peta mengikuti `LocalLifecycleOwner`.
 *
 * Kalau luring, hanya bagian peta yang pernah dibuka yang tergambar.
 */
@Composable
fun GarduMapView(
    substations: List<Substation>,
    modifier: Modifier = Modifier,
    onOpenDetail: (Substation) -> Unit,
    onNavigateGps: (Substation) -> Unit,
) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // The lifecycle owner is the key of the DisposableEffect below, so a different owner detaches
    // the observer from the old one and attaches it to the new one.
    val lifecycleOwner = LocalLifecycleOwner.current

    // Hanya gardu berkoordinat nyata: gardu 0,0 akan menyeret kotak peta ke titik 0,0.
    val withCoords = remember(substations) {
        // Only the exact pair 0.0,0.0 is removed; a substation at lat 0.0, lng 5.0 stays on the
        // map.
        substations.filter { !(it.lat == 0.0 && it.lng == 0.0) }
    }
    // Counts the substations dropped by the filter; Legenda shows the "not yet on the map" line
    // only when this is above zero.
    val hiddenCount = substations.size - withCoords.size

    // Gardu terpilih (sentuh penanda) — state peta lokal, direset bila gardu itu
    // tak lagi ada di daftar (saringan/cari) supaya kartu tidak menunjuk penanda yang sudah hilang.
    var terpilih by remember { mutableStateOf<Substation?>(null) }
    // Runs after composition each time the filtered list changes, and matches by id rather than by
    // object, so a refreshed list that still holds the same id keeps the card open.
    LaunchedEffect(withCoords) {
        if (terpilih != null && withCoords.none { it.id == terpilih?.id }) {
            terpilih = null
        }
    }

    // An empty filtered list is handled here because the bounding box below calls maxOf/minOf,
    // which throw on an empty list.
    if (withCoords.isEmpty()) {
        // The message depends on the unfiltered list: if it is empty the search or filter matched
        // nothing, otherwise every match lacks coordinates.
        PetaKosong(
            if (substations.isEmpty()) {
                "Tidak ada gardu yang cocok dengan pencarian atau saringan ini."
            } else {
                "Tidak ada gardu berkoordinat di daftar ini. Koordinat diisi di data induk EMS, bukan dari ponsel."
            },
            modifier,
        )
        // Returning here also skips creating the MapView and registering the lifecycle observer,
        // so neither exists while the empty state is shown.
        return
    }

    // Penanda: dibangun sebagai drawable (peta Android bukan Compose).
    // Yang dipilih diperbesar.
    val ukuranPlain = with(density) { 22.dp.toPx().toInt() }
    // Keyed on pixel size so a density change rebuilds the bitmaps; at density 2.0, 22 dp gives 44
    // px.
    val ikonPlain = remember(ukuranPlain) {
        mapOf(
            SubstationStatus.OVERLOAD to penandaBulat(ctx, errorRed, ukuranPlain),
            SubstationStatus.WARNING to penandaBulat(ctx, warningAmber, ukuranPlain),
            SubstationStatus.NORMAL to penandaBulat(ctx, safeGreen, ukuranPlain),
        )
    }
    // Marker icons for the selected substation are built separately, so a selection change only
    // swaps the drawable and draws nothing new.
    val ikonBesar = remember(ukuranPlain) {
        // Truncates toward zero: 44 px times 1.45 is 63.8, giving a 63 px icon.
        val ukuranBesar = (ukuranPlain * 1.45f).toInt()
        mapOf(
            SubstationStatus.OVERLOAD to penandaBulat(ctx, errorRed, ukuranBesar, tebal = true),
            SubstationStatus.WARNING to penandaBulat(ctx, warningAmber, ukuranBesar, tebal = true),
            SubstationStatus.NORMAL to penandaBulat(ctx, safeGreen, ukuranBesar, tebal = true),
        )
    }

    // Remembered without keys, so one MapView lives for as long as this composable stays in the
    // composition and is reused across recompositions.
    val mapView = remember {
        // Wajib sebelum MapView dibuat: identitas user-agent + lokasi cache tile
        // (cache di dalam sandbox app — tidak perlu izin penyimpanan eksternal).
        val config = Configuration.getInstance()
        // The mkdirs result is not checked; an existing directory leaves it as it is.
        val dirOsmdroid = File(ctx.cacheDir, "osmdroid").apply { mkdirs() }
        // The package name is sent as the user agent on tile requests to the OpenStreetMap
        // servers.
        config.userAgentValue = ctx.packageName
        config.osmdroidBasePath = dirOsmdroid
        config.osmdroidTileCache = File(dirOsmdroid, "tiles").apply { mkdirs() }

        MapView(ctx).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)   // cubit-zoom + geser
            setUseDataConnection(true)    // online bila ada, cache bila tidak
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            setMinZoomLevel(4.0)          // mencegah zoom-out sampai muter dunia
            // Scales tiles by screen density so map labels keep a readable size on high-density
            // screens.
            setTilesScaledToDpi(true)
        }
    }

    // Siklus hidup peta ikut siklus hidup layar.
    DisposableEffect(lifecycleOwner) {
        // Only resume and pause are forwarded; every other lifecycle event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> Unit
            }
        }
        // An androidx Lifecycle replays the events that lead up to the current state to a newly
        // added observer, so a screen that is already resumed calls mapView.onResume at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Pausing on dispose stops the map's work even when no ON_PAUSE arrived, for example
            // when this composable leaves the screen while the screen itself stays resumed.
            mapView.onPause()
        }
    }

    // Built as north = max lat, east = max lng, south = min lat, west = min lng; for (-6.2, 106.8)
    // and (-6.9, 107.6) this gives north -6.2, east 107.6, south -6.9, west 106.8.
    val kotak = remember(withCoords) {
        BoundingBox(
            withCoords.maxOf { it.lat },
            withCoords.maxOf { it.lng },
            withCoords.minOf { it.lat },
            withCoords.minOf { it.lng },
        )
    }

    // Luring (bukan cuma "sinyalnya jeblok") = tak ada capability internet aktif.
    val offline = remember {
        // Evaluated once, when this composable first enters the composition; a later change in
        // connectivity does not update the banner.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        // No active network (null capabilities) counts as offline, as does a network without the
        // internet capability.
        caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    Column(modifier) {
        // weight(1f) gives the map all the height the legend below does not use.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(14.dp))
                .background(surfaceContainer),
        ) {
            // The factory hands back the remembered MapView instead of building one, so the view,
            // its cache settings and its lifecycle wiring stay the same across recompositions.
            AndroidView(
                factory = { mapView },
                modifier = Modifier.fillMaxSize().testTag("peta_gardu"),
                onRelease = { it.onDetach() },
                update = { peta ->
                    // Marker dibangun ulang bila isi/terpilih berubah.
                    peta.overlays.clear()
                    withCoords.forEach { gardu ->
                        val fokus = gardu.id == terpilih?.id
                        // A new Marker object is created for each substation on every update.
                        val penanda = Marker(peta).apply {
                            position = GeoPoint(gardu.lat, gardu.lng)
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                            // The lookup result is nullable, but both maps hold all three
                            // statuses, which are the only ones the exhaustive `when` in
                            // KartuGarduTerpilih handles, so every status finds an icon.
                            icon = (if (fokus) ikonBesar else ikonPlain)[gardu.status]
                            title = gardu.code            // bubble bawaan dimatikan
                            // With no info window, tapping a marker never opens osmdroid's own
                            // popup; the detail card in Compose takes its place.
                            infoWindow = null
                            // Setting terpilih recomposes, so update runs again and draws this
                            // marker with the larger icon while the card appears below.
                            setOnMarkerClickListener { _, _ ->
                                terpilih = gardu
                                true                      // konsumsi sentuh — bubble tidak muncul
                            }
                        }
                        peta.overlays.add(penanda)
                    }
                    peta.invalidate()
                },
            )

            // Arahkan ke kotak sebaran setelah peta punya ukuran nyata (tanpa ini
            // zoomToBoundingBox hitung proyeksi dari lebar 0).
            DisposableEffect(kotak) {
                // osmdroid calls this once the view has been laid out with real dimensions, which
                // zoomToBoundingBox needs.
                val listener = MapView.OnFirstLayoutListener { _, _, _, _, _ ->
                    arahkan(mapView, kotak)
                }
                mapView.addOnFirstLayoutListener(listener)
                // If the map already has a size, for example when the bounding box changes after
                // the first layout, the camera moves at once instead of waiting for a layout
                // callback.
                if (mapView.width > 0 && mapView.height > 0) arahkan(mapView, kotak)
                // Removing the listener when the box changes keeps an outdated box from being
                // applied on a later layout.
                onDispose { mapView.removeOnFirstLayoutListener(listener) }
            }

            // The banner sits over the top of the map and does not block the markers below it.
            if (offline) {
                Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(surfaceContainerLowest)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(
                        Icons.Filled.CloudOff,
                        contentDescription = null,
                        tint = warningAmber,
                        modifier = Modifier.size(14.dp),
                    )
                    Text(
                        text = "Luring — hanya bagian peta yang pernah dibuka yang tergambar",
                        color = onSurfaceVariant,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            // The card sits over the bottom of the map, so it can cover markers there while it is
            // open.
            terpilih?.let { gardu ->
                KartuGarduTerpilih(
                    substation = gardu,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(8.dp),
                    onClose = { terpilih = null },
                    onOpenDetail = { onOpenDetail(gardu) },
                    onNavigateGps = { onNavigateGps(gardu) },
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // The counts cover only substations that are on the map; those without coordinates appear
        // only in hiddenCount.
        Legenda(
            countOverload = withCoords.count { it.status == SubstationStatus.OVERLOAD },
            countWarning = withCoords.count { it.status == SubstationStatus.WARNING },
            countNormal = withCoords.count { it.status == SubstationStatus.NORMAL },
            hiddenCount = hiddenCount,
        )
    }
}

/** Arahkan kamera peta ke kotak sebaran gardu. */
private fun arahkan(peta: MapView, kotak: BoundingBox) {
    // Spans are in degrees; a box around a single point has a span of zero on both axes.
    val spanLat = kotak.latNorth - kotak.latSouth
    val spanLng = kotak.lonEast - kotak.lonWest
    // Both spans must be below 0.002 degrees: spans 0.001 and 0.003 still use zoomToBoundingBox,
    // because the longitude span passes the limit.
    if (spanLat < 0.002 && spanLng < 0.002) {
        // Satu titik / sangat berdekatan: pakai zoom tetap di tengah kotak.
        peta.controller.setZoom(16.0)
        peta.controller.setCenter(GeoPoint(kotak.centerLatitude, kotak.centerLongitude))
        return
    }
    // The false argument means no animation. The border (64 px, at most a quarter of the map's
    // shorter side) keeps markers at the edges from being clipped; a border that leaves no room
    // makes osmdroid loop for ever on a short map.
    peta.zoomToBoundingBox(kotak, false, minOf(64, minOf(peta.width, peta.height) / 4))
}

/** Penanda bulat berwarna bertepi putih, dengan bayang tipis. */
private fun penandaBulat(ctx: Context, warna: ComposeColor, ukuranPx: Int, tebal: Boolean = false): BitmapDrawable {
    // The lower limit of 8 px keeps the bitmap size positive and, for the bold icon, the inner
    // radius at least zero (4 - 4).
    val ukuran = ukuranPx.coerceAtLeast(8)
    val bmp = Bitmap.createBitmap(ukuran, ukuran, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // For a 44 px plain icon, r is 22: shadow and white disk have radius 21 and the colour disk
    // has radius 19, leaving a 2 px white ring; bold icons shrink the colour disk by one more
    // pixel.
    val r = ukuran / 2f
    val cat = Paint(Paint.ANTI_ALIAS_FLAG)
    cat.color = Color.argb(60, 0, 0, 0)                    // bayang tipis biar kontras di tile terang
    // The shadow is drawn first and 1 px lower, so it shows only as a thin dark edge under the
    // bottom of the white disk.
    canvas.drawCircle(r, r + 1f, r - 1f, cat)
    cat.color = Color.WHITE
    canvas.drawCircle(r, r, r - 1f, cat)                   // tepi putih
    cat.color = warna.toArgb()
    canvas.drawCircle(r, r, r - (if (tebal) 4f else 3f), cat)
    // Passing the resources lets the drawable take on the screen's density.
    return BitmapDrawable(ctx.resources, bmp)
}

/**
 * Colours and labels here match the marker colours per status, so the legend reads the same as the
 * map.
 */
@Composable
private fun Legenda(countOverload: Int, countWarning: Int, countNormal: Int, hiddenCount: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ButirLegenda(errorRed, "Kritis", countOverload)
            ButirLegenda(warningAmber, "Perhatian", countWarning)
            ButirLegenda(safeGreen, "Normal", countNormal)
        }
        // The extra line appears only when at least one substation was left off the map for
        // lacking coordinates.
        if (hiddenCount > 0) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.LocationOff,
                    contentDescription = null,
                    tint = onSurfaceVariant,
                    modifier = Modifier.size(12.dp),
                )
                Text(
                    text = "$hiddenCount gardu belum berkoordinat di data induk EMS — tidak tampil di peta",
                    color = onSurfaceVariant,
                    fontSize = 10.sp,
                )
            }
        }
    }
}

/**
 * One legend entry: a 9 dp dot in the status colour and the label with its count in brackets, such
 * as "Kritis (3)".
 */
@Composable
private fun ButirLegenda(color: ComposeColor, label: String, count: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(color),
        )
        Text(
            text = "$label ($count)",
            color = onSurfaceVariant,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * The callbacks take no arguments because the caller has already bound the selected substation to
 * them.
 */
@Composable
private fun KartuGarduTerpilih(
    substation: Substation,
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
    onOpenDetail: () -> Unit,
    onNavigateGps: () -> Unit,
) {
    // No else branch is needed, since these three statuses are all the values that exist; a new
    // status would stop this from compiling.
    val warna = when (substation.status) {
        SubstationStatus.OVERLOAD -> errorRed
        SubstationStatus.WARNING -> warningAmber
        SubstationStatus.NORMAL -> safeGreen
    }
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceContainerLowest),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Box(
                    Modifier
                        .padding(top = 4.dp)
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(warna),
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(substation.code, color = onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(substation.name, color = onSurfaceVariant, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Locale.US forces a dot as the decimal separator whatever the device
                    // language; 87.46 is shown as "87.5". lastMeasured is inserted through its
                    // string form.
                    Text(
                        "Beban ${"%.1f".format(Locale.US, substation.loadPercentage)}% • Tidak seimbang ${"%.1f".format(Locale.US, substation.imbalancePct)}% • ${substation.lastMeasured}",
                        color = onSurfaceVariant,
                        fontSize = 10.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Closing only clears the selection in the parent; the next update redraws that
                // marker at normal size.
                IconButton(onClick = onClose, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.Close, contentDescription = "Tutup", tint = onSurfaceVariant, modifier = Modifier.size(16.dp))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = onOpenDetail,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(vertical = 8.dp),
                ) {
                    Icon(Icons.Filled.Info, contentDescription = null, modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Detail Gardu", fontSize = 12.sp)
                }
                Button(
                    onClick = onNavigateGps,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryBlue),
                    contentPadding = PaddingValues(vertical = 8.dp),
                ) {
                    Icon(Icons.Filled.NearMe, contentDescription = null, modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Navigasi", fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * The empty state takes the caller's modifier as given and adds no weight, so without a height
 * from the caller it wraps its content.
 */
@Composable
private fun PetaKosong(pesan: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(surfaceContainer),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Filled.Map, contentDescription = null, tint = onSurfaceVariant, modifier = Modifier.size(28.dp))
            Text(pesan, color = onSurfaceVariant, fontSize = 12.sp, lineHeight = 17.sp)
        }
    }
}
