package com.example.ui.components

/**
 * Foto yang menunggu diproses: jalur berkasnya dan aksi untuk membatalkannya.
 */
data class FotoTertunda(
    val jalur: String,
    val onBatalkan: () -> Unit,
)
