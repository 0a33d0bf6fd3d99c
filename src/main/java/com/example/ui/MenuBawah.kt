package com.example.ui

/** Izin peran yang membuka tab "Ukur". */
const val IZIN_KIRIM_DATA: String = "wo.execute"

/** Izin yang membuka tab "Tim" untuk antrean validasi pengukuran. */
const val IZIN_VALIDASI: String = "measurement.validate"

/** Izin yang juga membuka tab "Tim", untuk ikhtisar kerja (laporan). */
const val IZIN_LAPORAN: String = "reports.read"

/** Susunan tab menu bawah, diturunkan dari izin efektif. Beranda, Gardu, dan Akun selalu tampil;
 *  Ukur dan Tim hanya tampil bila pengguna memegang izin yang relevan. */
fun tabUntuk(izin: Set<String>): List<Tab> = listOf(
    Tab.BERANDA,
    Tab.GARDU,
    // "Ukur" hanya bagi yang berwenang mengirim data ukur.
    Tab.UKUR.takeIf { IZIN_KIRIM_DATA in izin },
    // "Tim" bagi yang berwenang memvalidasi atau membaca laporan.
    Tab.TIM.takeIf { IZIN_VALIDASI in izin || IZIN_LAPORAN in izin },
    Tab.AKUN,
).filterNotNull()

/** Tab yang belum punya layar dan karena itu disembunyikan dari menu bawah. Kini kosong. */
val TAB_BELUM_DIBANGUN: Set<Tab> = emptySet()

/** Tab yang DITAMPILKAN bagi [izin]: [tabUntuk] dikurangi [TAB_BELUM_DIBANGUN]. */
fun tabTampil(izin: Set<String>): List<Tab> = tabUntuk(izin) - TAB_BELUM_DIBANGUN

/** Tab yang menandai rute [rute]; rute di luar daftar ini jatuh ke [Tab.BERANDA]. */
fun tabDariRute(rute: String): Tab = when {
    // Checked top to bottom; a route that matches no branch, including an empty string, falls back
    // to Beranda.
    rute == "dashboard" || rute == "pemberitahuan" -> Tab.BERANDA
    rute == "gardu" || rute == "analisis" -> Tab.GARDU
    // Every route starting with "input_ukur" also highlights Ukur, so routes with appended
    // arguments still map to this tab.
    rute == "ukur" || rute == "kiriman" || rute.startsWith("input_ukur") -> Tab.UKUR
    // "tinjau" belongs to Tim, so the review screen keeps the Tim tab highlighted.
    rute == "tim" || rute == "tinjau" -> Tab.TIM
    rute == "akun" -> Tab.AKUN
    else -> Tab.BERANDA
}
