/*
 * Wraps a candidate count and an optional timestamp string around a nullable recommendation body,
 * which stays null when not given.
 */
package com.example.data.api

data class EmsRecommendation(
    val candidate_count: Int = 0,
    val measured_at: String? = null,
    val recommendation: EmsRecommendationBody? = null
)
