package com.example.data

import com.example.data.api.EmsApiService

// Menandai satu notifikasi sebagai dibaca di server
internal fun tandaiDibacaLambda(id: String): suspend (EmsApiService) -> Unit = { service ->
    service.tandaiDibaca(id)
}
