/*
 * User record in which only role_label, unit_id and unit_name are optional, each defaulting to
 * null.
 */
package com.example.data.api

data class EmsUser(
    val id: String,
    val username: String,
    val name: String,
    val role: String,
    val role_label: String? = null,
    val unit_id: String? = null,
    val unit_name: String? = null
)
