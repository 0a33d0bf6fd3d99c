/*
 * Builds a call that stores api.dasborOperasional() in GarduRepository.operasional; if the call
 * throws, the stored value stays unchanged.
 */
package com.example.data

import com.example.data.api.EmsApiService

fun segarkanBerandaOperasional(): suspend (EmsApiService) -> Unit = { api ->
    GarduRepository.operasional.value = api.dasborOperasional()
}
