package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsPage
import com.example.data.api.EmsTransformer

/**
 * The caller advances the page number between calls; each request asks for at most 500
 * transformers.
 */
internal suspend fun ambilHalamanTransformer(service: EmsApiService, page: Int): EmsPage<EmsTransformer> {
    return service.transformers(page = page, limit = 500)
}
