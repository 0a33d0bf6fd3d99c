package com.example.ocr

import kotlin.math.abs

/**
 * Pascaproses keluaran model deteksi YOLOv8: hasil deteksi dirangkai jadi
 * teks bacaan.
 *
 *  1. Bongkar    - baca prediksi mentah [1, 4 + jumlahKelas, N] jadi daftar kotak.
 *  2. Tindas     - buang kotak rangkap yang menumpuk (NMS / IoU).
 *  3. Kelompokkan- kelompokkan kotak per garis mendatar.
 *  4. Rangkai    - urutkan kiri ke kanan jadi teks, lalu rapikan titik desimalnya.
 */
object DekoderYolo {

    data class Kotak(
        val kelas: Int,        // 0..9 = angka, 10 = titik
        val skor: Float,
        val cx: Float,
        val cy: Float,
        val w: Float,
        val h: Float,
    ) {
        val kiri get() = cx - w / 2f
        val kanan get() = cx + w / 2f
        val atas get() = cy - h / 2f
        val bawah get() = cy + h / 2f
    }

    const val AMBANG_DIGIT = 0.25f
    const val AMBANG_TITIK = 0.60f   // lebih ketat daripada ambang digit
    const val AMBANG_IOU = 0.45f
    const val JUMLAH_KELAS = 11 // 10 digit + titik
    const val KELAS_TITIK = 10

    /**
     * Bongkar keluaran mentah YOLOv8 jadi kotak. Layoutnya [1, 4+nc, N]:
     * baris 0..3 = cx,cy,w,h, baris 4.. = skor kelas. Tanpa kelas objek di sini.
     */
    fun bongkar(keluaran: FloatArray, jumlahJangkar: Int, jumlahKelas: Int = JUMLAH_KELAS): List<Kotak> {
        require(jumlahJangkar > 0) { "jumlahJangkar harus positif" }
        val lebarSaluran = 4 + jumlahKelas
        require(keluaran.size == lebarSaluran * jumlahJangkar) {
            "Ukuran tensor ${keluaran.size} tidak cocok dengan $lebarSaluran x $jumlahJangkar. " +
                "Model yang dipasang bukan deteksi $jumlahKelas kelas, atau keluarannya sudah ditranspose."
        }
        val hasil = mutableListOf<Kotak>()
        for (j in 0 until jumlahJangkar) {
            var kelasTerbaik = -1
            // Starting at 0 means an anchor whose scores are all zero or negative keeps class -1
            // and is dropped below.
            var skorTerbaik = 0f
            for (k in 0 until jumlahKelas) {
                // Layout is channel-major: value (channel c, anchor j) sits at c * jumlahJangkar +
                // j, so with 8400 anchors the class-0 score of anchor 5 is at 4*8400+5.
                val s = keluaran[(4 + k) * jumlahJangkar + j]
                if (s > skorTerbaik) {
                    skorTerbaik = s
                    kelasTerbaik = k
                }
            }
            // The dot needs a higher score because a false dot changes the number's value, while
            // the threshold is chosen per class after picking the best class.
            val ambang = if (kelasTerbaik == KELAS_TITIK) AMBANG_TITIK else AMBANG_DIGIT
            if (kelasTerbaik < 0 || skorTerbaik < ambang) continue
            hasil += Kotak(
                kelas = kelasTerbaik,
                skor = skorTerbaik,
                cx = keluaran[0 * jumlahJangkar + j],
                cy = keluaran[1 * jumlahJangkar + j],
                w = keluaran[2 * jumlahJangkar + j],
                h = keluaran[3 * jumlahJangkar + j],
            )
        }
        return hasil
    }

    /** IoU klasik. */
    fun iou(a: Kotak, b: Kotak): Float {
        val lebar = minOf(a.kanan, b.kanan) - maxOf(a.kiri, b.kiri)
        val tinggi = minOf(a.bawah, b.bawah) - maxOf(a.atas, b.atas)
        if (lebar <= 0f || tinggi <= 0f) return 0f
        val irisan = lebar * tinggi
        val gabungan = a.w * a.h + b.w * b.h - irisan
        // A union of zero or less, from zero or negative sizes, returns 0 instead of dividing.
        return if (gabungan <= 0f) 0f else irisan / gabungan
    }

    /** Tindas non-maksimum: buang kotak rangkap yang menumpuk. */
    fun tindas(kotak: List<Kotak>, ambangIou: Float = AMBANG_IOU): List<Kotak> {
        // Highest score first, so of two overlapping boxes the stronger one is kept.
        val urut = kotak.sortedByDescending { it.skor }
        val dipakai = mutableListOf<Kotak>()
        loop@ for (k in urut) {
            for (lama in dipakai) {
                // Only kept boxes suppress others; a box removed earlier suppresses nothing.
                if (iou(lama, k) > ambangIou) continue@loop
            }
            dipakai += k
        }
        return dipakai
    }

    /**
     * Kelompokkan kotak per garis mendatar. Kotak masuk satu baris bila pusat
     * vertikalnya dekat dengan rata-rata pusat baris itu, dengan tolerans 0,6 kali
     * tinggi median kotak angka (atau rata-rata tinggi semua kotak bila tak ada angka).
     */
    fun kelompokkanBaris(kotak: List<Kotak>): List<List<Kotak>> {
        if (kotak.isEmpty()) return emptyList()
        val angka = kotak.filter { it.kelas != KELAS_TITIK }
        val median = if (angka.isEmpty()) {
            kotak.map { it.h }.average().toFloat()
        } else {
            // Takes the upper median on an even count, e.g. heights [10,12,14,20] give 14.
            angka.map { it.h }.sorted()[angka.size / 2]
        }
        val tolerans = median * 0.6f

        val baris = mutableListOf<MutableList<Kotak>>()
        // Scanning top to bottom lets each line's mean cy settle before lower boxes arrive; a box
        // joins the first line within tolerance, not the nearest.
        for (k in kotak.sortedBy { it.cy }) {
            val pemilik = baris.firstOrNull { b ->
                abs(b.map { it.cy }.average().toFloat() - k.cy) <= tolerans
            }
            if (pemilik != null) pemilik += k else baris += mutableListOf(k)
        }
        return baris.map { b -> b.sortedBy { it.cx } }
    }

    /** Rangkai satu baris jadi teks; kelas titik jadi titik desimal. */
    fun rangkaiBaris(baris: List<Kotak>): String {
        val urut = baris.sortedBy { it.cx }
        val sb = StringBuilder()
        for (k in urut) {
            sb.append(if (k.kelas == KELAS_TITIK) '.' else ('0' + k.kelas))
        }
        return bersihkan(sb.toString())
    }

    /**
     * Buang titik di kedua ujung, lalu buang titik dari depan sampai hanya
     * titik terakhir yang tersisa.
     */
    fun bersihkan(mentah: String): String {
        // Trimming first removes dots at the edges, e.g. ".12." becomes "12", so a leftover dot is
        // never at the start or end.
        var hasil = mentah.trim('.')
        // Dots are removed from the front until one is left, so "1.2.3" becomes "12.3"; the last
        // dot is kept as the decimal point.
        while (hasil.count { it == '.' } > 1) {
            hasil = hasil.replaceFirst(".", "")
        }
        return hasil
    }

    data class Hasil(val teks: String, val skor: Float, val barisLain: List<String> = emptyList())

    private fun skorBaris(pasangan: Pair<List<Kotak>, String>): Float {
        val digit = pasangan.second.count { it.isDigit() }
        return digit * 1000f + pasangan.first.map { it.skor }.average().toFloat()
    }

    /**
     * Baca satu keluaran mentah jadi bacaan, atau null bila tak ada baris yang
     * berisi angka. Baris terpilih adalah yang digitnya paling banyak, lalu yang
     * rata-rata skornya paling tinggi; teks baris lainnya ikut di barisLain.
     */
    fun baca(
        keluaran: FloatArray,
        jumlahJangkar: Int,
        jumlahKelas: Int = JUMLAH_KELAS,
    ): Hasil? {
        val mentah = bongkar(keluaran, jumlahJangkar, jumlahKelas)
        val semua = tindas(mentah)
        // With no boxes there are no lines, so null is returned early.
        if (semua.isEmpty()) return null
        val barisDenganTeks = kelompokkanBaris(semua).map { it to rangkaiBaris(it) }
            .filter { (_, teks) -> teks.any(Char::isDigit) }
        if (barisDenganTeks.isEmpty()) return null
        // Digit count outweighs the average score: each digit adds 1000 and the average stays
        // below that, so a line with more digits always wins, e.g. "123" beats "12.5".
        val pilihan = barisDenganTeks.maxBy(::skorBaris)
        return Hasil(
            teks = pilihan.second,
            skor = pilihan.first.map { it.skor }.average().toFloat(),
            barisLain = barisDenganTeks.filter { it !== pilihan }.map { it.second },
        )
    }
}
