/*
 * Carries only a refresh_token string, which must be given because it has no default.
 */
package com.example.data.api

data class RefreshRequest(
    val refresh_token: String
)
