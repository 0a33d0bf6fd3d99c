/*
 * A callable that stores its op into akanDibuang; repeated calls write the same value.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.PendingOp

private class BuangOpAction(
    private val op: PendingOp,
    private val akanDibuang: MutableState<PendingOp?>,
) : () -> Unit {

    override fun invoke() {
        akanDibuang.value = op
    }
}
