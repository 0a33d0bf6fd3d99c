/*
 * Renders the history row at index i by handing that list item to BarisRiwayatSaya; an index
 * outside items throws.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.data.api.EmsPengukuranSaya

class RiwayatRowContent(
    private val items: List<EmsPengukuranSaya>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val saya = items[i]
        BarisRiwayatSaya(saya)
    }
}
