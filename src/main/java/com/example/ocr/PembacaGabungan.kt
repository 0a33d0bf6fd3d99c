package com.example.ocr

/**
 * Pembaca gabungan: mengutamakan pembaca daring. Pembaca lokal dipakai sebagai
 * cadangan bila daring tak tersedia atau hasilnya bergalat.
 * Bila daring maupun lokal gagal, yang dilaporkan adalah galat daring.
 */
class PembacaGabungan(
    private val lokal: PembacaAngka,
    private val daring: PembacaAngka,
) : PembacaAngka {
    override val tersedia: Boolean get() = daring.tersedia || lokal.tersedia

    override suspend fun baca(jalurFoto: String, target: PenafsirAngka.TargetBaca): HasilBaca {
        // Local reading is attempted even when it is also unavailable, so its own result decides.
        if (!daring.tersedia) return lokal.baca(jalurFoto, target)
        val daringHasil = daring.baca(jalurFoto, target)
        // Jawaban tanpa galat dipakai apa adanya.
        if (daringHasil.galat == null || !lokal.tersedia) return daringHasil
        val lokalHasil = lokal.baca(jalurFoto, target)
        // A local error is discarded in favour of the online one, so the online message is what
        // the user sees.
        return if (lokalHasil.galat == null) lokalHasil else daringHasil
    }

    override fun tutup() {
        // Both readers are closed, local first.
        lokal.tutup()
        daring.tutup()
    }
}
