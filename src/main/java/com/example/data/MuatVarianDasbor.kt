/*
 * Turns a suspend EmsApiService extension lambda into a function that takes the service as an
 * argument.
 */
package com.example.data

import com.example.data.api.EmsApiService

fun muatVarianDasbor(
    dasbor: suspend EmsApiService.() -> Unit
): suspend (EmsApiService) -> Unit = { api ->
    api.dasbor()
}
