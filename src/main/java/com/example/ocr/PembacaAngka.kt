package com.example.ocr

/**
 * Abstraksi pembaca angka: satu metode [baca] yang menerima FOTO + TARGET
 * dan mengembalikan [HasilBaca].
 */
interface PembacaAngka {
    /** Apakah mesin ini siap dipakai di perangkat/kondisi saat ini. */
    val tersedia: Boolean

    /**
     * Baca angka dari [jalurFoto] untuk [target].
     *
     * @param jalurFoto Path berkas foto di disk.
     * @param target Label yang diukur + rentangnya.
     * @return Hasil pembacaan, lengkap dengan metadata mesin.
     */
    suspend fun baca(
        jalurFoto: String,
        target: PenafsirAngka.TargetBaca,
    ): HasilBaca

    /**
     * Lepas sumber daya mesin.
     */
    fun tutup()
}
