/*
 * Stores reusable composable lambdas for a map card: a close icon and the content rows of two
 * buttons. Because each lambda is a single object property, passing it keeps the same reference
 * across recompositions.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.onSurfaceVariant

internal object ComposableSingletonsGarduMap {
    /**
     * Tinted with the theme's onSurfaceVariant and given a content description, because this icon
     * stands alone, unlike the icons inside the button rows.
     */
    internal val ikonTutup: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Tutup",
            modifier = Modifier.size(16.dp),
            tint = onSurfaceVariant
        )
    }

    /**
     * The 6.dp Spacer separates the icon from the label, because RowScope places its children side
     * by side with no gap.
     */
    internal val isiTombolRute: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Navigation, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(6.dp))
        Text("Rute", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val isiTombolDetail: @Composable RowScope.() -> Unit = {
        Text("Detail", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
