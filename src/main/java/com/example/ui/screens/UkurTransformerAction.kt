package com.example.ui.screens

import com.example.data.api.EmsPengukuranSaya

/** Membuka pengukuran untuk kode transformer pengukuran ini, bila kodenya ada. */
class UkurTransformerAction(
    private val saya: EmsPengukuranSaya,
    private val onUkurGardu: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // When transformer_code is null, the tap does nothing and the callback is never called.
        saya.transformer_code?.let { code -> onUkurGardu(code) }
    }
}
