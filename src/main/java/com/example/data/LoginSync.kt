package com.example.data

import com.example.ocr.KemampuanBaca

/**
 * Sinkron pasca-login: sinkron dengan VPS, flush antrean bila sinkron
 * berhasil, lalu segarkan otak baca.
 */
suspend fun loginSync() {
    // Flush only after a successful sync; the refresh below runs either way.
    if (GarduRepository.syncWithVps()) {
        GarduRepository.flushPendingQueue()
    }
    KemampuanBaca.segarkan()
}
