package com.example.data

import com.example.data.api.EmsApiService

// Menandai semua notifikasi sebagai dibaca di server
internal val tandaiSemuaDibacaLambda: suspend (EmsApiService) -> Unit = { service ->
    service.tandaiSemuaDibaca()
}
