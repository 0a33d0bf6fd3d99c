/*
 * Renders one list row by index: it computes days since the substation's last measurement against
 * a shared current time, then passes its distance and two callbacks to SubstationDetailCard.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.data.SaringGardu
import com.example.model.Substation

internal class GarduListItemContent(
    private val items: List<Substation>,
    private val sekarangMs: Long,
    private val jarakM: (Substation) -> Double?,
    private val onNavigateToAnalisis: (String) -> Unit,
    private val context: Context,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val sub = items[index]
        val hari = SaringGardu.hariSejak(sub.lastMeasuredAt, sekarangMs)
        // remember keeps each callback object across recompositions, and builds a new one only
        // when the handler, substation or context changes.
        SubstationDetailCard(
            substation = sub,
            hariSejak = hari,
            jarakMeter = jarakM(sub),
            onNavigateToAnalisis = remember(onNavigateToAnalisis, sub) { GarduListNavigateAction(onNavigateToAnalisis, sub) },
            onOpenRoute = remember(sub, context) { GarduListOpenRoute(sub, context) },
        )
    }
}
