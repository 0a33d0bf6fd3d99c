package com.example.data

import com.example.ocr.KemampuanBaca

/**
 * Segarkan status kemampuan pembacaan saat inisialisasi; hasilnya disimpan di
 * [KemampuanBaca].
 */
internal suspend fun segarkanKemampuanBaca() {
    // Called only for its side effect; nothing is returned to the caller.
    KemampuanBaca.segarkan()
}
