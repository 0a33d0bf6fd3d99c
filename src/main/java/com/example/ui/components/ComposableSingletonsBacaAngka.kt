/*
 * Keeps three fixed composable lambdas in one object, so each is created once and the same
 * instance is reused wherever it is passed. The first two extend RowScope to fill a button's
 * content row, and the third is a standalone label.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.primaryBlue

internal object ComposableSingletonsBacaAngka {
    internal val isiTombolPotretUlang: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Replay, contentDescription = null, modifier = Modifier.size(16.dp))
        Text("  Angkanya tidak jelas \u2014 potret ulang", fontSize = 12.5.sp)
    }

    internal val isiTombolKetikManual: @Composable RowScope.() -> Unit = {
        Text("Ketik manual saja", fontSize = 12.5.sp)
    }

    /**
     * maxLines = 1 stops this small label from wrapping onto a second line.
     */
    internal val labelMenungguDibaca: @Composable () -> Unit = {
        Text("menunggu dibaca", color = primaryBlue, fontSize = 10.sp, maxLines = 1)
    }
}
