/*
 * Builds a suspend call that fetches EmsMe through api.me() when it is invoked.
 */
package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsMe

fun pingVpsServer(): suspend (EmsApiService) -> EmsMe = { api ->
    api.me()
}
