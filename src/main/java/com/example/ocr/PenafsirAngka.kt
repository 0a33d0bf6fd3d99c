package com.example.ocr

import java.math.BigDecimal
import kotlin.math.abs

// Mengubah hasil DekoderYolo jadi Bacaan dan memeriksa rentang nilainya.
object PenafsirAngka {

    /**
     * Target baca: label, satuan, rentang wajar opsional (min..maks),
     * serta kunci dan slot tujuan.
     */
    data class TargetBaca(
        val label: String,
        val satuan: String? = null,
        val min: Double? = null,
        val maks: Double? = null,
        val kunci: String = "",
        val slot: String = "",
    ) {
        /**
         * A range only applies when both bounds are set. With only one bound, every value counts
         * as in range.
         */
        val punyaRentang: Boolean get() = min != null && maks != null
        fun masukRentang(v: Double): Boolean =
            if (punyaRentang) v in min!!..maks!! else true
    }

    /**
     * Dari teks digit terbaca jadikan Bacaan. diLuarRentang = di luar
     * min..maks target. mesinRagu = ada baris lain yang nilainya beda
     * melebihi toleransi.
     */
    fun tafsir(hasil: DekoderYolo.Hasil, target: TargetBaca): Bacaan? {
        // Returns null when the text is not a number, including when it is empty.
        val v = hasil.teks.trim().toDoubleOrNull() ?: return null
        // Toleransi beda: 1% dari nilai, minimal 0.05.
        val toleransi = maxOf(abs(v) * 0.01, 0.05)
        val meleset = hasil.barisLain.any { b ->
            val vb = b.trim().toDoubleOrNull() ?: return@any false
            abs(vb - v) > toleransi
        }
        return Bacaan(
            nilai = v,
            teks = hasil.teks.trim(),
            diLuarRentang = !target.masukRentang(v),
            mesinRagu = meleset,
        )
    }

    /** Nilai hasil baca beserta tanda pemeriksaannya. */
    data class Bacaan(
        val nilai: Double,
        val teks: String,
        val diLuarRentang: Boolean = false,
        val mesinRagu: Boolean = false,
    )

    /** Tulis angka tanpa ekor .0 agar bersih (2276, bukan 2276.0). */
    fun tulisAngka(v: Double): String =
        BigDecimal(v.toString()).stripTrailingZeros().toPlainString()
}
