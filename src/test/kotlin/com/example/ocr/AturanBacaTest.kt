/*
 * Checks the number-reading rules: DekoderYolo turns a YOLO output tensor into text, PenafsirAngka
 * turns that text into a value with range and doubt flags, and KemampuanBaca decides when typing a
 * value is allowed. The tensor helper builds synthetic tensors so each decoding rule can be
 * exercised with hand-placed boxes.
 */
package com.example.ocr

import com.example.data.api.EmsKemampuanBaca
import com.example.ocr.DekoderYolo.Kotak
import com.example.ocr.PenafsirAngka.TargetBaca
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Aturan baca angka: dekoder YOLO, penafsir, izin ketik. */
class AturanBacaTest {
    /**
     * Every box is 10 × 20 with score 0.9 and centre y 50 unless overridden, so a different cy
     * puts a box on another row.
     */
    private fun k(kelas: Int, cx: Float, cy: Float = 50f, skor: Float = 0.9f) = Kotak(kelas, skor, cx, cy, 10f, 20f)

    /** Tensor [4 + 11, N] bersaluran-utama seperti keluaran YOLOv8. */
    private fun tensor(vararg kotak: Kotak): FloatArray {
        // The layout has 15 channel rows (cx, cy, w, h, then 11 class scores) of n columns. Box j
        // sits at index row·n + j, and only its own class score is non-zero.
        val n = kotak.size
        return FloatArray(15 * n).also { a ->
            kotak.forEachIndexed { j, b ->
                a[j] = b.cx; a[n + j] = b.cy; a[2 * n + j] = b.w; a[3 * n + j] = b.h; a[(4 + b.kelas) * n + j] = b.skor
            }
        }
    }

    @Test fun barisTerbanyakDigitTerpilihKotakRangkapDitindas() {
        // The y=50 row reads 1, 2, then class 10, then 5, giving "12.5"; the lower-scored 2 at
        // x=23 overlaps the 2 at x=22 and is dropped. The y=150 row, "78", is returned as an
        // alternative. The second argument to baca is the box count.
        val t = tensor(k(1, 10f), k(2, 22f), k(2, 23f, skor = 0.5f), k(10, 30f), k(5, 38f), k(7, 10f, 150f), k(8, 22f, 150f))
        assertEquals(DekoderYolo.Hasil("12.5", 0.9f, listOf("78")), DekoderYolo.baca(t, 7))
    }

    @Test fun titikBerskorRendahDiabaikan() {
        // A point with score 0.5 is dropped, so the digits join as "125".
        assertEquals("125", DekoderYolo.baca(tensor(k(1, 10f), k(2, 22f), k(10, 30f, skor = 0.5f), k(5, 38f)), 4)!!.teks)
    }

    @Test fun tanpaDigitTakAdaBacaan() {
        // A point alone, with no digits, produces no reading.
        assertNull(DekoderYolo.baca(tensor(k(10, 30f)), 1))
    }

    @Test fun teksBukanAngkaTakDitafsir() {
        assertNull(PenafsirAngka.tafsir(DekoderYolo.Hasil("", 0.9f), TargetBaca("Arus R")))
    }

    @Test fun diLuarRentangHanyaBilaKeduaBatasAda() {
        val h = DekoderYolo.Hasil("12.5", 0.9f)
        // A range flag needs both min and maks; with only maks = 10, 12.5 is not flagged.
        assertTrue(PenafsirAngka.tafsir(h, TargetBaca("Arus R", min = 0.0, maks = 10.0))!!.diLuarRentang)
        assertFalse(PenafsirAngka.tafsir(h, TargetBaca("Arus R", maks = 10.0))!!.diLuarRentang)
    }

    @Test fun barisLainMelesetMembuatMesinRagu() {
        val target = TargetBaca("Arus R")
        // An alternative reading of 12.6 next to 12.5 does not raise doubt, while 13 does.
        assertFalse(PenafsirAngka.tafsir(DekoderYolo.Hasil("12.5", 0.9f, listOf("12.6")), target)!!.mesinRagu)
        assertTrue(PenafsirAngka.tafsir(DekoderYolo.Hasil("12.5", 0.9f, listOf("13")), target)!!.mesinRagu)
    }

    @Test fun tanpaKemampuanServerBolehKetik() {
        // With no stored capability, typing is allowed.
        KemampuanBaca.lupakan()
        assertTrue(KemampuanBaca.bolehKetik(luring = false))
    }

    @Test fun modeFotoKetikHanyaLuringBilaDiizinkan() {
        // In mode "foto", typing is allowed only offline and only when luring_boleh_ketik is true.
        KemampuanBaca.simpan(EmsKemampuanBaca(mode_isi = "foto", luring_boleh_ketik = true))
        assertFalse(KemampuanBaca.bolehKetik(luring = false))
        assertTrue(KemampuanBaca.bolehKetik(luring = true))
        KemampuanBaca.simpan(EmsKemampuanBaca(mode_isi = "foto", luring_boleh_ketik = false))
        assertFalse(KemampuanBaca.bolehKetik(luring = true))
        // KemampuanBaca keeps its value between tests, so it is cleared at the end.
        KemampuanBaca.lupakan()
    }
}
