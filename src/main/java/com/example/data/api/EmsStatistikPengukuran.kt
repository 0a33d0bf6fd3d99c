/*
 * Holds measurement statistics as three optional maps from string keys to counts.
 */
package com.example.data.api

data class EmsStatistikPengukuran(
    val status: Map<String, Int>? = null,
    val mutu: Map<String, Int>? = null,
    val total: Map<String, Int>? = null
)
