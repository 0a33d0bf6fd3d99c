package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsTransformer

/** Ambil detail satu trafo. */
suspend fun fetchTransformerDetail(
service: EmsApiService, trafoId: String
): EmsTransformer = service.transformer(trafoId)
