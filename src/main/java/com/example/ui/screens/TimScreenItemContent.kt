/*
 * Draws one queue row for a lazy-list index. It looks up the item in list and makes a click open
 * that item's id.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.data.api.EmsPengukuranSaya

/** Baris antrean dengan lambda klik yang di-remember per item. */
class TimScreenItemContent(
    private val list: List<EmsPengukuranSaya>,
    private val onBukaPengukuran: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = list[index]
        // Keyed on the callback and the item, so the same lambda is reused until either one
        // changes.
        val onClick = remember(onBukaPengukuran, item) {
            { onBukaPengukuran(item.id) }
        }
        BarisAntrean(saya = item, onClick = onClick)
    }
}
