package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsPage
import com.example.data.api.EmsTransformer

import kotlin.jvm.internal.Ref

/**
 * The page number is read from a shared IntRef so the caller can advance it between calls; each
 * request asks for at most 500 transformers.
 */
internal suspend fun ambilHalamanTransformer(service: EmsApiService, page: Ref.IntRef): EmsPage<EmsTransformer> {
    return service.transformers(page = page.element, limit = 500)
}
