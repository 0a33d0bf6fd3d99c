/*
 * Requests pengukuranWilayah from tanggal30HariLalu onward and keeps only the page's data list,
 * discarding the wrapper.
 */
package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsPengukuranSaya

internal suspend fun EmsApiService.pengukuranWilayahBlock(): List<EmsPengukuranSaya> =
    pengukuranWilayah(dateFrom = GarduRepository.tanggal30HariLalu()).data
