package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsMeasurement

/** Ambil pengukuran untuk satu trafo, dibatasi `limit`. */
suspend fun fetchMeasurements(
service: EmsApiService, trafoId: String, limit: Int
): List<EmsMeasurement> = service.measurements(trafoId, limit)
