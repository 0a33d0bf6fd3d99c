package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsHasilMassal
import com.example.data.api.EmsValidasiMassal

// Validasi massal: semua id dikirim dalam satu permintaan, catatan dipangkas dulu
internal fun terimaMassalLambda(
    ids: List<String>, catatan: String,
): suspend (EmsApiService) -> EmsHasilMassal = { service ->
    service.validasiMassal(EmsValidasiMassal(ids = ids, catatan = catatan.trim()))
}
