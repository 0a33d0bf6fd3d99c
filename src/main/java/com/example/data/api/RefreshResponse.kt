/*
 * Holds an access_token and expires_in, without the refresh_token, user or permissions that
 * LoginResponse has.
 */
package com.example.data.api

data class RefreshResponse(
    val access_token: String,
    val expires_in:   Int
)
