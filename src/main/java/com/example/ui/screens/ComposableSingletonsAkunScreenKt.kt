package com.example.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.BuildConfig
import com.example.data.GarduRepository
import com.example.ui.theme.onSurface

// Shared composable lambdas used by the account screen.
object ComposableSingletonsAkunScreenKt {
    // App version and download location rows.
    internal val barisAplikasi: @Composable ColumnScope.() -> Unit = {
        Baris("Versi", "${BuildConfig.VERSION_NAME} (42)", true)
        Baris("Unduh versi terbaru", "aplikasi.example/unduh/gardu/", true)
    }

    // User profile rows.
    internal val barisProfil: @Composable ColumnScope.() -> Unit = {
        Text(
            text = GarduRepository.userName.ifBlank { "-" },
            color = onSurface,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        Baris("Peran", GarduRepository.userRole)
        Baris("NIP", GarduRepository.nip, true)
        Baris("Tim", GarduRepository.teamName)
        Baris("Unit", namaUnit(GarduRepository.unitType, GarduRepository.unitName))
        Baris("Induk", GarduRepository.parentUnit)
    }

    // Cancel button content.
    internal val isiTombolBatal: @Composable RowScope.() -> Unit = {
        Text("Batal")
    }

    // Logout button content.
    internal val isiTombolKeluar: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Logout, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Keluar", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
