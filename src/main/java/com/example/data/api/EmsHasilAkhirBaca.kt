/*
 * Pairs a nullable Double, nilai, with a required string, sumber.
 */
package com.example.data.api

data class EmsHasilAkhirBaca(val nilai: Double?, val sumber: String)
