package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsMeasurement

/** Ambil satu pengukuran terbaru untuk satu trafo. */
suspend fun fetchLatestMeasurement(service: EmsApiService, trafoId: String): List<EmsMeasurement> =
service.measurements(trafoId, 1)
