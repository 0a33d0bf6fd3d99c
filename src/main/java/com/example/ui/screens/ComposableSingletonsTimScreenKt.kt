/*
 * Holds fixed Compose content for a review-team screen: button labels, a back-arrow icon, a tab
 * label, and lazy-list rows for the loading, empty, not-loaded and stale queue states and for the
 * performance list. Each value is a lambda with no inputs, so its output never changes.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.onSurface
import com.example.ui.theme.onSurfaceVariant

/**
 * Kotlin creates an object once, so each lambda here is built a single time and the same instance
 * is handed out on every use.
 */
internal object ComposableSingletonsTimScreenKt {
    /**
     * The RowScope receiver lets this fill a Row-scoped content slot, such as a button's.
     */
    internal val isiTombolTerima: @Composable RowScope.() -> Unit = {
        Text("Terima")
    }

    internal val ikonKembali: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali", tint = onSurface)
    }

    internal val isiTombolTolak: @Composable RowScope.() -> Unit = {
        Text("Tolak")
    }

    /**
     * The LazyItemScope receiver matches the content of a lazy list's item call.
     */
    internal val itemJudulPerPetugas: @Composable LazyItemScope.() -> Unit = {
        Text(
            "PER PETUGAS · 30 HARI",
            modifier = Modifier.padding(top = 6.dp),
            color = onSurfaceVariant,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
    }

    internal val teksTabKinerja: @Composable () -> Unit = {
        Text("Kinerja", fontSize = 12.sp)
    }

    internal val itemMemuatAntrean: @Composable LazyItemScope.() -> Unit = {
        Memuat("Memuat antrean…")
    }

    internal val itemMemuatKinerja: @Composable LazyItemScope.() -> Unit = {
        Memuat("Memuat kinerja…")
    }

    internal val itemAntreanBelumDimuat: @Composable LazyItemScope.() -> Unit = {
        Keterangan("Antrean belum bisa dimuat — butuh sambungan ke EMS.")
    }

    internal val itemAntreanKosong: @Composable LazyItemScope.() -> Unit = {
        Keterangan("Tidak ada pengukuran yang menunggu tinjauan di wilayah ini.")
    }

    /**
     * This row is for when a refresh failed but the queue from an earlier load is still shown.
     */
    internal val itemAntreanUsang: @Composable LazyItemScope.() -> Unit = {
        Keterangan("Antrean di bawah dari muatan sebelumnya; pembaruan gagal.")
    }

    /**
     * This and the decision-cancel lambda show the same text but stay separate values, one per
     * cancel action.
     */
    internal val isiTombolBatalMassal: @Composable RowScope.() -> Unit = {
        Text("Batal")
    }

    internal val itemKinerjaKosong: @Composable LazyItemScope.() -> Unit = {
        Keterangan("Belum ada pengukuran di wilayah ini dalam 30 hari.")
    }

    internal val isiTombolBatalKeputusan: @Composable RowScope.() -> Unit = {
        Text("Batal")
    }
}
