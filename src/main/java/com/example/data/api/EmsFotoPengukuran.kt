/*
 * Holds a record with a required id and three nullable strings.
 */
package com.example.data.api

data class EmsFotoPengukuran(
    val id: String,
    val file_path: String? = null,
    val subject: String? = null,
    val field_slot: String? = null
)
