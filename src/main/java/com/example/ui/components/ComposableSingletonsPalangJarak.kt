/*
 * Gathers the fixed pieces of a position-check dialog: icons, titles, a body text and button
 * labels for a checking state and a locked state. Each is a single object property, so callers
 * reuse the same lambda instance.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ocr.KemampuanBaca

internal object ComposableSingletonsPalangJarak {
    /**
     * An empty lambda for slots that must be filled but should show nothing.
     */
    internal val kosong: @Composable () -> Unit = {}

    internal val ikonMemeriksa: @Composable () -> Unit = {
        CircularProgressIndicator(modifier = Modifier.size(22.dp))
    }

    internal val judulMemeriksa: @Composable () -> Unit = {
        Text("Memastikan posisi", fontSize = 15.sp)
    }

    /**
     * The message is concatenated inside the lambda, so KemampuanBaca.geofenceMeter is read and
     * formatted by tulisMeter each time this text composes, not once when the object loads.
     */
    internal val teksMemeriksa: @Composable () -> Unit = {
        Text(
            "Kantor mengunci kamera pada radius " + tulisMeter(KemampuanBaca.geofenceMeter) +
                " dari titik gardu. Sedang membaca GPS\u2026",
            fontSize = 13.sp
        )
    }

    internal val isiTombolCobaLagi: @Composable RowScope.() -> Unit = {
        Text("Coba lagi")
    }

    internal val isiTombolTutup: @Composable RowScope.() -> Unit = {
        Text("Tutup")
    }

    internal val ikonTerkunci: @Composable () -> Unit = {
        Icon(Icons.Default.LocationOff, contentDescription = null)
    }

    internal val judulTerkunci: @Composable () -> Unit = {
        Text("Kamera terkunci di sini", fontSize = 15.sp)
    }
}
