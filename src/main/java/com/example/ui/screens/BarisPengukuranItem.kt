/*
 * Maps a lazy-list index to its RiwayatKirim.Entri and renders it with BarisPengukuran; an
 * out-of-range index throws.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.RiwayatKirim

class BarisPengukuranItem(private val items: List<RiwayatKirim.Entri>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entri = items[index]
        BarisPengukuran(entri)
    }
}
