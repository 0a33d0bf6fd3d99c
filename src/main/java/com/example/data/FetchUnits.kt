package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsUnit

/** Ambil daftar unit. */
suspend fun fetchUnits(service: EmsApiService): List<EmsUnit> = service.units()
