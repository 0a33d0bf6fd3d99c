package com.example.data.api

import com.squareup.moshi.Json

/**
 * Error payload berbentuk {"error":"..."}.
 */
data class EmsError(
    @Json(name = "error") val error: String? = null
)
