/*
 * Builds a call to validasiPengukuran that passes id and an EmsKeputusanValidasi holding keputusan
 * and catatan with surrounding whitespace trimmed.
 */
package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsKeputusanValidasi

fun putuskanPengukuran(id: String, keputusan: String, catatan: String): suspend (EmsApiService) -> Unit = { api ->
    api.validasiPengukuran(id, EmsKeputusanValidasi(keputusan, catatan.trim()))
}
