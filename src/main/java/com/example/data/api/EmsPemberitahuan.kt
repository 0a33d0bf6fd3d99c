package com.example.data.api

/**
 * Satu pemberitahuan untuk pengguna login. [read_at] null = belum dibaca.
 */
data class EmsPemberitahuan(
    val id: String,
    val title: String,
    val body: String? = null,
    val severity: String? = null,
    val transformer_code: String? = null,
    val read_at: String? = null,
    val created_at: String
)
