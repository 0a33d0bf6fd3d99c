/*
 * Holds two fixed composable lambdas for a photo preview, an empty action row and a white close
 * icon, each shared as a single instance.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsPratinjauFoto {
    /**
     * Empty, so the action slot renders nothing.
     */
    internal val tindakanKosong: @Composable RowScope.() -> Unit = {}

    internal val ikonTutup: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Tutup pratinjau", tint = Color.White)
    }
}
