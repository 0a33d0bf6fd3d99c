/*
 * Flushes the pending queue only when syncWithVps returns true.
 */
package com.example.data

suspend fun sinkronisasiAwal() {
    if (GarduRepository.syncWithVps()) {
        GarduRepository.flushPendingQueue()
    }
}
