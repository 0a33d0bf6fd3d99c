/*
 * Pairs an id with an optional path, warning and message plus a duplicate flag; each defaults to
 * empty, null or false.
 */
package com.example.data.api

data class EmsPhotoResult(
    val id: String = "",
    val file_path: String? = null,
    val is_duplicate: Boolean = false,
    val warning: String? = null,
    val message: String? = null
)
