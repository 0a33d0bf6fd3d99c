/*
 * Wraps one page of list results, defaulting to page 1 of 20 items.
 */
package com.example.data.api

data class EmsPage<T>(
    val data: List<T> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 20
)
