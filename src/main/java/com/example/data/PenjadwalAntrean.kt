/*
 * Decides which queued operations are sent in one pass and when a failed one may be tried again.
 * jalankan walks ops in order. It counts ops that are not the caller's, skips a code once it is
 * held or waiting, and enforces backoff unless paksa is set. It sends through the kirim callback
 * and stops early on a disconnect or on three held results in a row.
 */
package com.example.data

import kotlin.math.min

object PenjadwalAntrean {
    const val JEDA_AWAL_MS: Long = 30_000L

    const val JEDA_MAKS_MS: Long = 600_000L

    const val TERTAHAN_BERUNTUN_MAKS: Int = 3

    data class Ringkasan(
        val terkirim: Int,
        val tertahan: String?,
        val punyaOrangLain: Int,
        val dicoba: List<String>,
    )

    suspend fun jalankan(
        ops: List<PendingOp>,
        sekarang: Long,
        paksa: Boolean,
        milikSaya: (PendingOp) -> Boolean,
        kirim: suspend (PendingOp) -> HasilKirim,
    ): Ringkasan {
        var terkirim = 0
        var punyaOrangLain = 0
        var contohTertahan: String? = null
        /**
         * Once one op with a code is held or still waiting, later ops with that code are skipped
         * in this pass, so ops sharing a code are not sent out of order.
         */
        val kodeTertahanStabil = mutableSetOf<String>()
        val dicoba = mutableListOf<String>()
        var gagalTertahanBeruntun = 0

        for (op in ops) {
            if (!milikSaya(op)) {
                punyaOrangLain++
                continue
            }

            val utama = op.code
            if (utama in kodeTertahanStabil) {
                continue
            }
            if (!paksa && !sudahBolehDicoba(op, sekarang)) {
                kodeTertahanStabil.add(utama)
                if (contohTertahan == null) {
                    contohTertahan = op.terakhirGagal.ifBlank { "menunggu giliran coba ulang" }
                }
                continue
            }

            dicoba.add(op.id)
            when (val hasil = kirim(op)) {
                is HasilKirim.Terkirim -> {
                    terkirim++
                    gagalTertahanBeruntun = 0
                }
                is HasilKirim.Dilepas -> {
                    // Dilepas counts as neither sent nor held, but it still resets the held
                    // streak.
                    gagalTertahanBeruntun = 0
                }
                is HasilKirim.Tertahan -> {
                    contohTertahan = hasil.alasan
                    kodeTertahanStabil.add(utama)
                    gagalTertahanBeruntun++
                    if (hasil.putus || gagalTertahanBeruntun >= TERTAHAN_BERUNTUN_MAKS) break
                }
            }
        }
        return Ringkasan(terkirim, contohTertahan, punyaOrangLain, dicoba)
    }

    fun sudahBolehDicoba(op: PendingOp, sekarang: Long): Boolean {
        // An op that has never failed, or has no recorded attempt, may be sent immediately.
        if (op.gagalBeruntun <= 0 || op.terakhirCoba <= 0L) return true
        // Jeda berlipat dua tiap kegagalan beruntun, dibatasi JEDA_MAKS_MS.
        val jeda =
            (JEDA_AWAL_MS shl min(op.gagalBeruntun - 1, 5))
                .coerceAtMost(JEDA_MAKS_MS)
        return sekarang - op.terakhirCoba >= jeda
    }
}
