package com.example.data

import com.example.model.Substation
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Logika seleksi gardu: fungsi murni atas daftar.
 *
 * Kunci desain: **"usang" dibaca dari [Substation.lastMeasuredAt]** (timestamp ISO),
 * bukan dari flag kualitas. Kalau timestamp tak terbaca, dianggap perlu diukur.
 */
object SaringGardu {

    /** Ambang hari sejak pengukuran sebelum gardu masuk kategori "perlu ukur ulang". */
    const val AMBANG_UKUR_ULANG_HARI = 90

    /**
     * Only the first group (seconds precision) is parsed; the fraction is matched so it can be
     * dropped, and the offset group selects the time zone.
     */
    private val polaIso = Regex("^(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(\\.\\d+)?(Z|[+-]\\d\\d:\\d\\d)?$")

    /**
     * Hari yang sudah lewat sejak pengukuran (tak pernah negatif). Null bila timestamp
     * hilang atau tak terbaca.
     */
    fun hariSejak(isoRaw: String?, sekarangMs: Long): Int? {
        val ms = epochMs(isoRaw) ?: return null
        // Clamped at zero so a timestamp later than sekarangMs counts as zero days, not negative.
        // Example: 2.5 days elapsed truncates to 2.
        return TimeUnit.MILLISECONDS.toDays((sekarangMs - ms).coerceAtLeast(0L)).toInt()
    }

    /**
     * Pengurai manual timestamp ISO ke epoch milidetik, tanpa `java.time`. Pecahan detik
     * diabaikan; tanpa offset atau dengan `Z` dibaca sebagai GMT.
     */
    internal fun epochMs(isoRaw: String?): Long? {
        // Null becomes an empty string, which fails the regex and returns null.
        val iso = isoRaw?.trim() ?: ""
        val m = polaIso.matchEntire(iso) ?: return null
        // Zona waktu offset tetap dari teks ISO; kosong atau Z berarti GMT.
        val offset = m.groupValues[3].let {
            when {
                // An offset like "+07:00" becomes "GMT+07:00", a fixed-offset zone.
                it.isEmpty() || it == "Z" -> TimeZone.getTimeZone("GMT")
                else -> TimeZone.getTimeZone("GMT$it")
            }
        }
        return try {
            // A new formatter per call, because SimpleDateFormat is not thread-safe. Non-lenient
            // parsing rejects values such as month 13 instead of rolling them over.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = offset
                isLenient = false
            }
            val terurai = fmt.parse(m.groupValues[1])
            terurai?.time
        } catch (exc: ParseException) {
            null
        }
    }

    /** Butuh pengukuran ulang menurut rentang waktu? (Tak terbaca dianggap `true`.) */
    fun perluDiukur(g: Substation, sekarangMs: Long): Boolean {
        // Strictly greater: exactly 90 days old is not yet due.
        return hariSejak(g.lastMeasuredAt, sekarangMs)?.let { it > AMBANG_UKUR_ULANG_HARI } ?: true
    }

    /** Pilihan urutan daftar. */
    enum class Urutan(val label: String) {
        /** Skor prioritas tertinggi di atas. */
        PRIORITAS("Prioritas"),
        /** Paling lama diukur di atas. */
        TERLAMA("Terlama diukur"),
        /** Beban tertinggi di atas. */
        BEBAN("Beban"),
        /** Ketidakseimbangan tertinggi di atas. */
        TIMPANG("Ketidakseimbangan"),
        /** Paling dekat di atas. */
        JARAK("Terdekat")
    }

    /**
     * Urutkan daftar; seri diputus dengan kode gardu. [jarakM] memberi jarak (m) ke suatu
     * gardu, atau null bila jarak tak diketahui — gardu seperti itu ditaruh di ekor, bukan
     * dibuang, di mode JARAK.
     */
    fun urutkan(
        daftar: List<Substation>,
        urutan: Urutan,
        sekarangMs: Long,
        jarakM: (Substation) -> Double? = { null }
    ): List<Substation> {
        val komparator = when (urutan) {
            Urutan.PRIORITAS -> compareByDescending<Substation> { it.priorityScore ?: Double.NEGATIVE_INFINITY }
            // Unreadable timestamps rank as oldest, matching perluDiukur treating them as due.
            Urutan.TERLAMA -> compareByDescending<Substation> { hariSejak(it.lastMeasuredAt, sekarangMs) ?: Int.MAX_VALUE }
            Urutan.BEBAN -> compareByDescending<Substation> { it.loadPercentage }
            Urutan.TIMPANG -> compareByDescending<Substation> { it.imbalancePct }
            // Unknown distance sorts last in ascending order.
            Urutan.JARAK -> compareBy<Substation> { jarakM(it) ?: Double.MAX_VALUE }
        }
        // The tie-break on code keeps equal keys in a fixed order.
        return daftar.sortedWith(komparator.thenBy { it.code })
    }

    /** Teks jarak ringkas: di bawah 1 km meter bulat, selainnya km berdesimal. */
    fun teksJarak(meter: Double): String =
        if (meter < 1000.0) {
            "${meter.toInt()} m"
        } else {
            // The Indonesian locale uses a comma decimal separator, e.g. 1530.0 gives "1,5 km".
            "%.1f km".format(Locale("id", "ID"), meter / 1000.0)
        }
}
