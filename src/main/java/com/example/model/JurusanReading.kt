package com.example.model

import com.example.data.Ketidakseimbangan

/**
 * Pembacaan untuk satu jurusan outgoing. [isUntouched] = jurusan tanpa input
 * arus/tegangan apa pun. */
data class JurusanReading(
    val name: String,
    val iR: String = "", val iS: String = "", val iT: String = "", val iN: String = "",
    val vR: String = "", val vS: String = "", val vT: String = "",
    val nhR: String = "", val nhS: String = "", val nhT: String = "",
    val notes: String = "",
    // Centang "Pakai tegangan jurusan utama". Default false.
    val pakaiTeganganUtama: Boolean = false
) {
    val rAmp get() = num(iR)
    val sAmp get() = num(iS)
    val tAmp get() = num(iT)
    val nAmp get() = num(iN)
    /**
     * Sums the R, S and T phases only; neutral current nAmp is left out, e.g. 10, 12, 8 gives 30.
     */
    val totalCurrent get() = rAmp + sAmp + tAmp
    /** Ketidakseimbangan arus RST outgoing dalam persen, dihitung oleh
     *  [Ketidakseimbangan]. */
    val unbalancePct get() = Ketidakseimbangan.persen(rAmp, sAmp, tAmp)
    /** True bila pembacaan ARUS R, S dan T jurusan ini sudah diisi. */
    fun isCurrentFilled() = iR.isNotBlank() && iS.isNotBlank() && iT.isNotBlank()

    /** True bila jurusan ini sama sekali belum disentuh (semua arus/tegangan/
     *  netral kosong + catatan kosong). */
    val isUntouched get() = listOf(iR, iS, iT, iN, vR, vS, vT, nhR, nhS, nhT, notes).all { it.isBlank() }

    companion object {
        /** Teks yang menyertai centang [pakaiTeganganUtama]. */
        const val CATATAN_TEGANGAN_UTAMA =
            "Tegangan jurusan memakai tegangan utama (induk gardu) sebagai dasar " +
                "perhitungan beban per jurusan — bukan hasil ukur di jurusan ini."

        /**
         * Accepts a decimal comma, so " 12,5 " parses to 12.5; blank or unparsable text yields
         * 0.0, so an empty phase adds nothing to totals.
         */
        fun num(v: String) = v.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
        /**
         * Blank or non-integer text, including "3.5", yields 0.
         */
        fun int(v: String) = v.trim().toIntOrNull() ?: 0
    }
}
