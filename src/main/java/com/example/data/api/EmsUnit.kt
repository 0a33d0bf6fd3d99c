/*
 * Unit record with a default on every field: empty strings, null parent fields and a zero
 * transformer count.
 */
package com.example.data.api

data class EmsUnit(
    val id:                 String  = "",
    val code:               String  = "",
    val name:               String  = "",
    val type:               String  = "",
    val parent_id:          String? = null,
    val parent_name:        String? = null,
    val transformer_count:  Int     = 0
)
