package com.example.ocr

/**
 * Hasil sebuah pembacaan beserta jejaknya: mesin yang membaca, id pembacaan
 * dan penyebab galat bila ada.
 *
 * Tidak ada angka yang DIKARANG sistem: bila tidak ada yang terbaca, [adaAngka]
 * sama dengan false.
 *
 * @property hasil Hasil pembacaan, atau null bila tak ada yang terbaca.
 * @property mesin Nama mesin pembaca yang menghasilkan hasil ini.
 * @property idBacaan Id pembacaan dari mesin, bila ada.
 * @property galat Penyebab teknis bila mesin gagal jalan; null bila berjalan.
 */
data class HasilBaca(
    val hasil: DekoderYolo.Hasil?,
    val mesin: String,
    val idBacaan: String? = null,
    val galat: String? = null,
) {
    /**
     * True bila ada angka yang benar-benar terbaca.
     */
    val adaAngka: Boolean get() = hasil != null
}
