/*
 * Renders the substation at index i as a BarisAksi row: its code, a secondary line of name,
 * distance and days since last measurement joined by " · ", and an "Ukur" button that passes the
 * code to onUkurGardu.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.data.SaringGardu
import com.example.model.Substation
import com.example.ui.theme.primaryBlue

class GarduRowContent(
    private val items: List<Substation>,
    private val sekarangMs: Long,
    private val jarakM: (Substation) -> Double?,
    private val onUkurGardu: (String) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val substation = items[i]
        // A null day count selects the "belum pernah diukur" text below.
        val hari = SaringGardu.hariSejak(substation.lastMeasuredAt, sekarangMs)
        BarisAksi(
            utama = substation.code,
            sekunder =
                listOfNotNull(
                    substation.name.takeIf {
                        // A blank name, or one equal to the code, is dropped so the code is not
                        // shown twice.
                        it.isNotBlank() && it != substation.code
                    },
                    jarakM(substation)?.let { SaringGardu.teksJarak(it) },
                    if (hari == null) "belum pernah diukur" else "diukur $hari hari lalu",
                ).joinToString(" · "),
            teksTombol = "Ukur",
            warnaTombol = primaryBlue,
            tagTombol = "pilih_${substation.code}",
            onClick = remember(onUkurGardu, substation) { PilihGarduAction(onUkurGardu, substation) },
        )
    }
}
