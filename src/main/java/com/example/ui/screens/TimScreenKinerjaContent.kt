/*
 * Draws the performance row for the list element at a lazy item index.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.data.TinjauTim

internal class TimScreenKinerjaContent(
    private val list: List<TinjauTim.KinerjaPetugas>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        BarisKinerja(list[index])
    }
}
