package com.example.ui.screens

import com.example.data.GarduRepository

private suspend fun flushKiriman(sedangKirim: androidx.compose.runtime.MutableState<Boolean>) {
    // The queue flush is awaited before the sending flag is cleared.
    GarduRepository.flushPendingQueue(true)
    sedangKirim.value = false
}
