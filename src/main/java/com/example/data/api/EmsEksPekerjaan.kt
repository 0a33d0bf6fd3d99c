/*
 * Holds work-order counts, including overdue and customers impacted; each defaults to zero.
 */
package com.example.data.api

data class EmsEksPekerjaan(
    val total: Int = 0,
    val completed: Int = 0,
    val overdue: Int = 0,
    val customers_impacted: Int = 0
)
