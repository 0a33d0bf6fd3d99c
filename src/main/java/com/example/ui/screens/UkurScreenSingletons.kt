/*
 * Holds fixed pieces of screen content as top-level composable lambdas: a search placeholder and
 * icon, a list header, a loading row and three status messages. Lambdas with a LazyItemScope
 * receiver fit directly as item content in a lazy list; the other two take no receiver and suit
 * plain slots such as a text field's placeholder or icon.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.onSurfaceVariant

// Fixed composable content for the measurement screen; none of these capture any state.
internal val searchPlaceholder: @Composable () -> Unit = {
    Text("Cari kode atau nama gardu…", fontSize = 13.sp)
}
/**
 * A null content description gives the icon no label for accessibility services.
 */
internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, null) }
internal val kirimanHeader: @Composable LazyItemScope.() -> Unit = { Judul("KIRIMAN DARI PONSEL INI", null) }
/**
 * The 14 dp spinner sits 8 dp before its text and is centred vertically with it.
 */
internal val loadingRow: @Composable LazyItemScope.() -> Unit = {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
        Text("Memuat riwayat…", color = onSurfaceVariant, fontSize = 12.sp)
    }
}
internal val riwayatFailedText: @Composable LazyItemScope.() -> Unit = {
    Text("Riwayat belum bisa dimuat — butuh sambungan ke EMS.", color = onSurfaceVariant, fontSize = 12.sp)
}
internal val noMeasurementText: @Composable LazyItemScope.() -> Unit = {
    Text("Belum ada pengukuran Anda dalam 30 hari terakhir.", color = onSurfaceVariant, fontSize = 12.sp)
}
/**
 * At 11 sp, this notice is set smaller than the 12 sp status messages above.
 */
internal val staleNoticeText: @Composable LazyItemScope.() -> Unit = {
    Text("Riwayat di atas dari muatan sebelumnya; pembaruan gagal (luring?).", color = onSurfaceVariant, fontSize = 11.sp)
}
