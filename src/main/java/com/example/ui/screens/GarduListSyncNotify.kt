/*
 * Runs GarduRepository.syncWithVps, shows a short toast saying whether it worked, then sets isBusy
 * to false so the caller's busy state clears.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.GarduRepository

internal suspend fun garduListSyncNotify(
    context: Context,
    isBusy: MutableState<Boolean>,
) {
    val ok = GarduRepository.syncWithVps()
    Toast.makeText(
        context,
        if (ok) "Daftar gardu disegarkan dari EMS"
        else "Gagal menghubungi EMS — periksa jaringan",
        Toast.LENGTH_SHORT,
    ).show()
    isBusy.value = false
}
