/*
 * Calls pengukuranWilayah with the status filter "menunggu,perlu_tinjau" and returns the resulting
 * page unchanged.
 */
package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsPage
import com.example.data.api.EmsPengukuranSaya

internal suspend fun EmsApiService.antreanTinjauOut(): EmsPage<EmsPengukuranSaya> =
    pengukuranWilayah(status = "menunggu,perlu_tinjau")
