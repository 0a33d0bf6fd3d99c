/*
 * Login result holding two tokens, an expires_in count, an EmsUser and permission strings.
 */
package com.example.data.api

data class LoginResponse(
    val access_token:  String,
    val refresh_token: String,
    val expires_in:    Int,
    val user:          EmsUser,
    val permissions:   List<String>
)
