package com.example.data

import com.example.data.api.EmsPengukuranSaya
import com.example.model.Substation
import com.example.model.SubstationStatus
import java.util.Calendar
import java.util.TimeZone

/** Logika layar Beranda. */
object Beranda {

    enum class Varian { LAPANGAN, OPERASIONAL, EKSEKUTIF }

    /** Izin pemicu varian eksekutif. */
    const val IZIN_SETUJUI = "wo.approve"

    /**
     * Memilih varian Beranda dari izin efektif.
     *  - [IZIN_SETUJUI] → varian EKSEKUTIF.
     *  - "wo.execute" (tanpa wo.approve) → varian LAPANGAN.
     *  - selain itu → varian OPERASIONAL.
     * Eksekutif diuji lebih dulu bila satu login membawa keduanya.
     */
    fun varian(izin: Set<String>): Varian = when {
        // Checked before wo.execute so a login holding both lands on EKSEKUTIF.
        IZIN_SETUJUI in izin -> Varian.EKSEKUTIF
        "wo.execute" in izin -> Varian.LAPANGAN
        else -> Varian.OPERASIONAL
    }

    /**
     * Jumlah pengukuran pada hari kalender yang SAMA dengan [sekarangMs],
     * menurut zona [zona]. Pengukuran tanpa `measured_at` valid tidak terhitung.
     */
    fun diukurHariIni(daftar: List<EmsPengukuranSaya>, sekarangMs: Long, zona: TimeZone = TimeZone.getDefault()): Int {
        val hariIni = hariKalender(sekarangMs, zona)
        if (daftar.isEmpty()) return 0
        return daftar.count { m ->
            val t = SaringGardu.epochMs(m.measured_at)
            t != null && hariKalender(t, zona) == hariIni
        }
    }

    private fun hariKalender(ms: Long, zona: TimeZone): Int =
        Calendar.getInstance(zona).apply { timeInMillis = ms }.let {
            // Packs year and day into one key, e.g. 2024 day 45 gives 2024045; DAY_OF_YEAR never
            // reaches 1000, so keys never collide.
            it.get(Calendar.YEAR) * 1000 + it.get(Calendar.DAY_OF_YEAR)
        }

    /**
     * Gardu yang perlu perhatian: kombinasi kondisi ([SubstationStatus] != NORMAL) ATAU
     * belum pernah diukur ([SaringGardu.perluDiukur]). Drop gardu normal-tapi-fresh.
     * Urutan: jarak-terdekat bila [jarakM] tersedia, lalu priorityScore turun, tie-break kode.
     * Return `emptyList()` bila tidak ada gardu berkondisi.
     */
    fun garduPerhatian(
        daftar: List<Substation>,
        sekarangMs: Long,
        jarakM: (Substation) -> Double? = { null },
        n: Int = 5,
    ): List<Substation> {
        // Keeps a substation that is either not NORMAL or due for measuring; only NORMAL and fresh
        // ones are dropped.
        val perhatian = daftar.filter { it.status != SubstationStatus.NORMAL || SaringGardu.perluDiukur(it, sekarangMs) }
        // Distance ordering turns on when any one item has a distance; items without one sort last
        // via MAX_VALUE.
        val pakaiJarak = perhatian.any { jarakM(it) != null }
        val urutan: Comparator<Substation> = if (pakaiJarak) {
            compareBy<Substation> { jarakM(it) ?: Double.MAX_VALUE }
                .thenByDescending { it.priorityScore ?: Double.NEGATIVE_INFINITY }
        } else {
            compareByDescending { it.priorityScore ?: Double.NEGATIVE_INFINITY }
        }
        // Code is the final tie-break so equal items keep a stable order; n of zero gives an empty
        // list.
        return perhatian.sortedWith(urutan.thenBy { it.code }).take(n)
    }

    /**
     * Persentase capaian [nilai] terhadap [target]; null bila target kosong/≤0.
     */
    fun persenCapaian(nilai: Double, target: Double?): Double? {
        if (target == null || target <= 0.0) return null
        // For example, 45 against a target of 60 gives 75.0; values above target exceed 100.
        return nilai * 100.0 / target
    }
}
