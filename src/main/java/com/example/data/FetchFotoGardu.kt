package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsFotoGardu

/** Ambil foto gardu untuk satu trafo. */
suspend fun fetchFotoGardu(
service: EmsApiService, trafoId: String
): List<EmsFotoGardu> = service.fotoGardu(trafoId)
