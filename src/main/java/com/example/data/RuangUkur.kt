package com.example.data

import com.example.data.api.EmsPengukuranSaya

object RuangUkur {

    /**
     * Status tinjauan sebuah pengukuran, beserta label tampilannya.
     */
    enum class StatusTinjau(val label: String) {
        MENUNGGU("Menunggu tinjauan"),
        PERLU_TINJAU("Perlu ditinjau"),
        DITERIMA("Diterima"),
        DITOLAK("Ditolak");
    }

    /**
     * status_tinjau wins whenever it is non-null. Null or any unknown value counts as MENUNGGU.
     */
    fun status(m: EmsPengukuranSaya): StatusTinjau =
        when (m.status_tinjau ?: m.validation_status) {
            "ditolak" -> StatusTinjau.DITOLAK
            "divalidasi" -> StatusTinjau.DITERIMA
            "perlu_tinjau" -> StatusTinjau.PERLU_TINJAU
            else -> StatusTinjau.MENUNGGU
        }

    /**
     * Yang wajib diukur ulang: pengukuran terbaru tiap gardu yang ditolak, dan gardunya
     * belum diukur lagi (menurut [terakhirDiukurGardu]) setelah pengukuran itu.
     */
    fun perluDiukurUlang(
        saya: List<EmsPengukuranSaya>,
        terakhirDiukurGardu: (String) -> String?,
    ): List<EmsPengukuranSaya> {
        return saya
            .filter { it.transformer_code != null } // tanpa kode gardu tidak bisa dikelompokkan
            .groupBy { it.transformer_code!! }
            .mapNotNull { (kodeGardu, milik) ->
                val terbaru = milik.maxByOrNull { SaringGardu.epochMs(it.measured_at) ?: Long.MIN_VALUE }
                    ?: return@mapNotNull null
                // Only the newest measurement counts. An older rejection followed by a newer
                // non-rejected one is dropped.
                if (status(terbaru) != StatusTinjau.DITOLAK) return@mapNotNull null

                // With no usable rejection time there is nothing to compare against, so the
                // measurement stays in the list.
                val waktuTolak = SaringGardu.epochMs(terbaru.measured_at) ?: return@mapNotNull terbaru
                // Only a strictly later re-measurement clears it. An equal time or an unparseable
                // value keeps it.
                val waktuUkurUlang = SaringGardu.epochMs(terakhirDiukurGardu(kodeGardu))
                // Sudah diukur lagi setelah ditolak: tidak perlu diukur ulang.
                if (waktuUkurUlang != null && waktuUkurUlang > waktuTolak) null else terbaru
            }
            // Antrian ukur ulang: yang diukur paling baru dulu.
            .sortedByDescending { SaringGardu.epochMs(it.measured_at) ?: Long.MIN_VALUE }
    }
}
