package com.example.data.api

// ------------------------------------------------------------------
// Request Models
// ------------------------------------------------------------------

data class LoginRequest(
    val username:  String,
    val password:  String,
    val device_id: String
)
