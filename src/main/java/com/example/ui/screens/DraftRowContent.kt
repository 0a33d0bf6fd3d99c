/*
 * Renders the saved draft at index i as a BarisAksi row: its gardu code, then the matching
 * substation name if garduPerKode has one, joined with step and save time by " · ", plus a
 * "Lanjutkan" button that passes the code to onUkurGardu.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.data.MeasurementDraft
import com.example.model.Substation
import com.example.ui.theme.primaryBlue

class DraftRowContent(
    private val items: List<MeasurementDraft.Draft>,
    private val garduPerKode: Map<String, Substation>,
    private val onUkurGardu: (String) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val draft = items[i]
        BarisAksi(
            utama = draft.garduCode,
            sekunder =
                listOfNotNull(
                    garduPerKode[draft.garduCode]?.name,
                    "Langkah ${draft.step} · disimpan ${jamTanggal(draft.savedAt)}",
                ).joinToString(" · "),
            teksTombol = "Lanjutkan",
            warnaTombol = primaryBlue,
            tagTombol = "draf_${draft.garduCode}",
            onClick = remember(onUkurGardu, draft) { LanjutkanDrafAction(onUkurGardu, draft) },
        )
    }
}
