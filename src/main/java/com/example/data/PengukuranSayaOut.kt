package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsPage
import com.example.data.api.EmsPengukuranSaya

/** Pengukuran milik petugas sejak 30 hari lalu. */
internal suspend fun EmsApiService.pengukuranSayaOut(saya: String): EmsPage<EmsPengukuranSaya> =
    pengukuranPetugas(officerId = saya, dateFrom = GarduRepository.tanggal30HariLalu())
