package com.example.ui.screens

import com.example.model.Substation

/** Aksi tombol "Ukur": membuka pengukuran untuk gardu ini. */
class PilihGarduAction(
    private val onUkurGardu: (String) -> Unit,
    private val substation: Substation,
) : () -> Unit {
    override fun invoke() {
        // Passes only the code, so the callback gets the same key that the row shows and tags.
        onUkurGardu(substation.code)
    }
}
