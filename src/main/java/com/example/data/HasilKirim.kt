package com.example.data

/**
 * Hasil pengiriman data:
 * - [Terkirim] — berhasil dikirim;
 * - [Dilepas] — dilepas tanpa dianggap berhasil;
 * - [Tertahan] — gagal, dengan alasan dan penanda [Tertahan.putus].
 */
sealed class HasilKirim {
    object Terkirim : HasilKirim()

    object Dilepas : HasilKirim()

    /**
     * putus defaults to false, so a failure only needs its reason.
     */
    data class Tertahan(val alasan: String, val putus: Boolean = false) : HasilKirim()
}
