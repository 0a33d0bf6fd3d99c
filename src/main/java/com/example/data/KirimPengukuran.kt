package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsMeasurementRequest
import com.example.data.api.EmsMeasurementResult
import com.example.data.api.EmsSession

/**
 * Kirim satu pengukuran tertunda ke server dan kembalikan hasil dari server.
 */
internal suspend fun kirimPengukuran(
    service: EmsApiService,
    queued: GarduRepository.QueuedMeasurement,
    badan: EmsMeasurementRequest,
): EmsMeasurementResult = service.submitMeasurement(
    transformerId = queued.transformerId,
    body = badan,
    idempotencyKey = badan.idempotency_key,
    deviceId = EmsSession.deviceId,
)
