/*
 * Calls flushPendingQueue(true), then sedangKirim(false); if the flush throws, the second call is
 * skipped.
 */
package com.example.ui.screens

import com.example.data.GarduRepository

internal suspend fun kirimSekarang(sedangKirim: (Boolean) -> Unit) {
    GarduRepository.flushPendingQueue(true)
    sedangKirim(false)
}
