package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult
import com.example.ocr.PembacaGabungan

/**
 * [DisposableEffectResult] yang menutup [pembaca] saat efek dibuang.
 */
class PembacaTutup(
    private val pembaca: PembacaGabungan,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, so the reader is
     * closed each time.
     */
    override fun dispose() {
        pembaca.tutup()
    }
}
