package com.example.data

import android.util.Log

internal suspend fun flushSatuOperasi(op: PendingOp): HasilKirim = when (op.kind) {
    PendingOp.KIND_MEASUREMENT -> GarduRepository.flushPengukuran(op)
    PendingOp.KIND_READING -> GarduRepository.flushBacaan(op)
    PendingOp.KIND_PHOTO -> GarduRepository.flushPhoto(op)
    else -> {
        // Jenis operasi yang tidak dikenali (dari versi lama) dibuang agar tidak
        // menyumbat antrean.
        Log.w("GarduRepository", "Operasi antrean lama dibuang: ${op.label}")
        // The operation is removed from the queue before returning Dilepas, so it is never
        // retried.
        SyncQueue.remove(op.id)
        HasilKirim.Dilepas
    }
}
