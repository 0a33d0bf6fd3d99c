package com.example.data.api

/**
 * Foto gardu.
 */
data class EmsFotoGardu(
    val id: String,
    val file_path: String? = null,
    val subject: String? = null,
    val stage: String? = null,
    val created_at: String? = null,
    val uploaded_by_name: String? = null,
    val wo_id: String? = null
)
