package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsMe

/** Ambil profil pengguna yang sedang login. */
suspend fun fetchMe(service: EmsApiService): EmsMe = service.me()
