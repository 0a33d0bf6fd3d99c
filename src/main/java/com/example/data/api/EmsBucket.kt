package com.example.data.api

/** Satu bucket beserta jumlah totalnya. */
data class EmsBucket(
    val bucket: String = "",
    val total: Int = 0
)
