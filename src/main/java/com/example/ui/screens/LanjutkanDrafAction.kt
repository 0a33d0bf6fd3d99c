package com.example.ui.screens

import com.example.data.MeasurementDraft

/** Aksi tombol "Lanjutkan": membuka pengukuran gardu milik draf ini. */
class LanjutkanDrafAction(
    private val onUkurGardu: (String) -> Unit,
    private val draft: MeasurementDraft.Draft,
) : () -> Unit {
    override fun invoke() {
        // Opens by the draft's gardu code, not by any draft id, so resuming goes through the
        // normal gardu measurement entry.
        onUkurGardu(draft.garduCode)
    }
}
