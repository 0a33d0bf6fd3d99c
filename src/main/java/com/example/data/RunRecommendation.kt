/*
 * Builds a suspend call that returns api.recommendation's EmsRecommendation for trafoId, and runs
 * only when it is invoked.
 */
package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsRecommendation

fun runRecommendation(trafoId: String): suspend (EmsApiService) -> EmsRecommendation = { api ->
    api.recommendation(trafoId)
}
