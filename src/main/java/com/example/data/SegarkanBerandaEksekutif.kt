/*
 * Builds a call that stores api.dasborEksekutif() in GarduRepository.eksekutif; if the call
 * throws, the stored value stays unchanged.
 */
package com.example.data

import com.example.data.api.EmsApiService

fun segarkanBerandaEksekutif(): suspend (EmsApiService) -> Unit = { api ->
    GarduRepository.eksekutif.value = api.dasborEksekutif()
}
