package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.onSurface

// Shared composable lambdas used by the analysis screen.
object ComposableSingletonsAnalisisScreenKt {
    // Back navigation icon.
    internal val ikonKembali: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali", tint = onSurface)
    }

    // Route button content.
    internal val isiTombolRute: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.NearMe, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("Rute", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    // Measure button content.
    internal val isiTombolUkur: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ElectricBolt, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("Ukur gardu ini", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
