/*
 * Holds one user record with its teams; required fields default to empty or zero, while nip and
 * unit fields default to null.
 */
package com.example.data.api

data class EmsMe(
    val id: String = "",
    val username: String = "",
    val name: String = "",
    val nip: String? = null,
    val role: String = "",
    val unit_id: String? = null,
    val unit_name: String? = null,
    val unit_type: String? = null,
    val unread_notifications: Int = 0,
    val teams: List<EmsTeam> = emptyList()
)
