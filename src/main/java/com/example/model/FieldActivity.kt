/*
 * Holds one activity record as read-only text fields, plus a success flag that is true unless set
 * otherwise.
 */
package com.example.model

data class FieldActivity(
    val id: String,
    val techName: String,
    val team: String,
    val garduCode: String,
    val details: String,
    val time: String,
    val badgeText: String,
    val isSuccess: Boolean = true
)
