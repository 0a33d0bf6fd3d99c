/*
 * Renders one queue row by index: it looks up the PendingOp and gives BarisAntrean a callback that
 * writes that op into the shared akanDibuang state.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.PendingOp

class BarisAntreanItem(
    private val items: List<PendingOp>,
    private val akanDibuang: MutableState<PendingOp?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the lookup throws.
        val op = items[index]
        BarisAntrean(
            op = op,
            // kept across recompositions until the row's op changes
            onBuang = remember(op) {
                {
                    // This only marks the op.
                    akanDibuang.value = op
                }
            },
        )
    }
}
