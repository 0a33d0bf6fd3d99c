/*
 * Builds a suspend call that submits body for trafoId and sends the body's own idempotency_key
 * along with EmsSession.deviceId.
 */
package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsMeasurementRequest
import com.example.data.api.EmsMeasurementResult
import com.example.data.api.EmsSession

/**
 * EmsSession.deviceId is read when the returned lambda runs, not when this function is called.
 */
fun submitMeasurementOutcome(trafoId: String, body: EmsMeasurementRequest): suspend (EmsApiService) -> EmsMeasurementResult = { api ->
    api.submitMeasurement(
        trafoId,
        body,
        body.idempotency_key,
        EmsSession.deviceId
    )
}
