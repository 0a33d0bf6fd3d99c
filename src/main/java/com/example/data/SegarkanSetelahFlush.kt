package com.example.data

import com.example.ocr.KemampuanBaca

/**
 * Flush antrean bila senggang, lalu segarkan otak baca.
 */
suspend fun segarkanSetelahFlush() {
    // Suspends until the flush returns, so the refresh always runs after it.
    GarduRepository.flushBilaSenggang()
    KemampuanBaca.segarkan()
}
