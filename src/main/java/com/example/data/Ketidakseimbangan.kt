package com.example.data

import kotlin.math.abs

/**
 * Persentase ketidakseimbangan tiga fase:
 *   rata-rata = (R + S + T) / 3
 *   %unbalance = ((|R/rata-1| + |S/rata-1| + |T/rata-1|) / 3) × 100
 *
 * Ambang tingkat:
 *   < 10%   = Baik
 *   10–20%  = Cukup
 *   20–25%  = Kurang
 *   ≥ 25%   = Buruk
 */
object Ketidakseimbangan {

    fun persen(r: Double, s: Double, t: Double): Double {
        val rata = (r + s + t) / 3.0
        // A zero or negative average returns 0 instead of dividing by it. Example: R=100, S=80,
        // T=120 gives average 100 and deviations 0, 0.2 and 0.2, so the result is 13.33%.
        if (rata <= 0.0) return 0.0
        val beda = (abs(r / rata - 1.0) + abs(s / rata - 1.0) + abs(t / rata - 1.0)) / 3.0
        return beda * 100.0
    }

    const val BATAS_CUKUP = 10.0
    const val BATAS_KURANG = 20.0
    const val BATAS_BURUK = 25.0

    /** Label tingkat ketidakseimbangan. */
    fun tingkat(persen: Double): String = when {
        // The lower bound of each level is inclusive, so exactly 10.0 is "Cukup" and exactly 25.0
        // is "Buruk".
        persen < BATAS_CUKUP -> "Baik"
        persen < BATAS_KURANG -> "Cukup"
        persen < BATAS_BURUK -> "Kurang"
        else -> "Buruk"
    }

    /** ≥20% dianggap perlu tindakan. */
    fun perluTindakan(persen: Double): Boolean = persen >= BATAS_KURANG
}
