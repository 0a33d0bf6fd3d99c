/*
 * Holds fixed composable lambdas for a gardu list screen: a search hint, the body of a details
 * button, and icons for routing, searching and clearing the search. Each is a val built once when
 * the object is first used, so callers get the same lambda instance on every recomposition. None
 * takes parameters, and colors come from theme values.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.onSecondaryFixed
import com.example.ui.theme.onSurfaceVariant
import com.example.ui.theme.outlineVariant
import com.example.ui.theme.primaryBlue

/**
 * Marked internal, so only code in the same module can reach these lambdas.
 */
internal object ComposableSingletonsGarduListScreenKt {
  // Placeholder of the search field
  internal val petunjukCari: @Composable () -> Unit = { Text("Cari nama atau kode gardu…", color = outlineVariant, fontSize = 13.sp) }

  // Content of the "open details" button
  internal val isiTombolBukaDetail: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Info, null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text("Buka Detail", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
  }

  /**
   * Has a content description, so screen readers announce this icon, unlike the search icon.
   */
  internal val ikonRute: @Composable () -> Unit = {
    Icon(Icons.Default.NearMe, contentDescription = "Rute Navigasi", modifier = Modifier.size(20.dp), tint = onSecondaryFixed)
  }

  /**
   * The null content description makes screen readers skip this icon, and with no size modifier it
   * keeps the Icon default size.
   */
  internal val ikonCari: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null, tint = primaryBlue)
  }

  /**
   * Drawn at 18.dp, smaller than the 20.dp route icon, and labelled "Clear" for screen readers.
   */
  internal val ikonHapusCari: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Clear", modifier = Modifier.size(18.dp), tint = onSurfaceVariant)
  }
}
