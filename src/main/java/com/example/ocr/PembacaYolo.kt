package com.example.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.Interpreter

// Baca angka lokal: foto dimasukkan ke model YOLO (`angka.tflite`), lalu
// keluarannya dirakit jadi teks angka oleh DekoderYolo.baca.
class PembacaYolo(private val context: Context) : PembacaAngka {

    companion object {
        const val MESIN = "lokal"
        private const val TAG = "PembacaYolo"
        const val ASET_MODEL = "angka.tflite"

        // Sisi input bawaan sebelum bentuk model diketahui.
        private const val SISI_BAWAAN = 640
    }

    // Mengikuti bentuk model: sisi dari tensor input, jumlah kelas & jangkar dari
    // tensor output.
    private var interpreter: Interpreter? = null
    private var sisi: Int = SISI_BAWAAN
    private var jumlahKelas: Int = DekoderYolo.JUMLAH_KELAS
    private var jumlahJangkar: Int = 0
    // Sekali gagal memuat file model (tidak ada/rusak) disimpan — supaya
    // tiap pemanggilan tidak mencoba membuka ulang tanpa manfaat.
    private var gagalMemuat: Boolean = false

    /**
     * Only tries to load while there is no interpreter and no earlier failure. A failed load is
     * never retried for the life of this object, so the model file has to be present before the
     * first check.
     */
    override val tersedia: Boolean get() = !gagalMemuat && (interpreter != null || muat())

    @Synchronized
    private fun muat(): Boolean {
        // Checked again under the lock so that two threads racing through tersedia do not each
        // build an interpreter.
        if (interpreter != null) return true
        if (gagalMemuat) return false
        return try {
            // Petakan langsung dari berkas di assets.
            val fd = context.assets.openFd(ASET_MODEL)
            // The mapping stays valid after the stream closes, so closing it here does not
            // invalidate the buffer passed to Interpreter.
            val bytes: ByteBuffer = FileInputStream(fd.fileDescriptor).use { stream ->
                stream.channel.map(
                    FileChannel.MapMode.READ_ONLY,
                    fd.startOffset,
                    fd.declaredLength,
                )
            }
            val baru = Interpreter(bytes)
            // Ikuti bentuk model: tensor INPUT (1,sisi,sisi,3) -> sisi;
            // tensor OUTPUT (1,F,A) -> F-4 = kelas, A = jangkar.
            val inShape = baru.getInputTensor(0).shape()
            val outShape = baru.getOutputTensor(0).shape()
            sisi = inShape.getOrElse(1) { SISI_BAWAAN }
            // The output has 4 box coordinates followed by class scores. For example, with F=15
            // this gives 11 classes. The fallback also gives 11 when the shape has no second
            // dimension.
            jumlahKelas = (outShape.getOrElse(1) { 15 } - 4)
            jumlahJangkar = outShape.getOrElse(2) { 0 }
            // Assigned last so that sisi and the counts are already set whenever the interpreter
            // is non-null.
            interpreter = baru
            Log.i(TAG, "Model dimuat: sisi=$sisi kelas=$jumlahKelas jangkar=$jumlahJangkar")
            true
        } catch (e: Exception) {
            Log.i(TAG, "Model baca angka tidak terpasang (${e.javaClass.simpleName}); fitur dimatikan")
            gagalMemuat = true
            false
        }
    }

    override suspend fun baca(jalurFoto: String, target: PenafsirAngka.TargetBaca): HasilBaca = withContext(Dispatchers.Default) {
        if (!tersedia) return@withContext HasilBaca(
            hasil = null, mesin = MESIN, galat = "Model baca angka belum terpasang.",
        )
        // The interpreter can still be null here if tutup runs between the check and this read.
        val ip = interpreter ?: return@withContext HasilBaca(
            hasil = null, mesin = MESIN, galat = "Model baca angka belum terpasang.",
        )
        try {
            val bmp = BitmapFactory.decodeFile(jalurFoto)
                ?: return@withContext HasilBaca(hasil = null, mesin = MESIN, galat = "Foto tidak dapat dibuka.")
            val input = siapkan(bmp)
            // The input buffer is already filled, so the source bitmap is no longer needed.
            bmp.recycle()
            // Keluaran (1,F,A): F = 4 koordinat + kelas. Diratakan per baris F.
            val out = Array(1) { Array(4 + jumlahKelas) { FloatArray(jumlahJangkar) } }
            ip.run(input, out)
            val datar = FloatArray((4 + jumlahKelas) * jumlahJangkar)
            // Copies the rows back to back. Row f starts at f*A, so with A=8400 the score for
            // class k at anchor j is at (4+k)*8400+j.
            for (f in 0 until 4 + jumlahKelas) System.arraycopy(out[0][f], 0, datar, f * jumlahJangkar, jumlahJangkar)

            val hasil = DekoderYolo.baca(datar, jumlahJangkar, jumlahKelas)
            HasilBaca(hasil = hasil, mesin = MESIN)
        } catch (e: Exception) {
            Log.w(TAG, "Pembacaan gagal: ${e.message}")
            HasilBaca(hasil = null, mesin = MESIN, galat = e.message)
        }
    }

    // Resize ke sisi×sisi, lalu disusun sebagai float RGB berselang per piksel
    // (R,G,B, R,G,B, ...), dinormalkan ke 0..1.
    private fun siapkan(bmp: Bitmap): ByteBuffer {
        val r = Bitmap.createScaledBitmap(bmp, sisi, sisi, true)
        // Each pixel takes 3 floats of 4 bytes. With sisi=640 that is 4,915,200 bytes.
        val b = ByteBuffer.allocateDirect(4 * sisi * sisi * 3).order(ByteOrder.nativeOrder())
        val px = IntArray(sisi * sisi)
        r.getPixels(px, 0, sisi, 0, 0, sisi, sisi)
        for (i in px.indices) {
            val c = px[i]
            b.putFloat(((c shr 16) and 0xFF) / 255f)
            b.putFloat(((c shr 8) and 0xFF) / 255f)
            b.putFloat((c and 0xFF) / 255f)
        }
        // createScaledBitmap can return the same object when the size already matches. That bitmap
        // is recycled by the caller, so it is not recycled here.
        if (r !== bmp) r.recycle()
        // putFloat advanced the position to the end, so it is reset for the interpreter to read
        // from the start.
        b.rewind()
        return b
    }

    override fun tutup() { interpreter?.close(); interpreter = null }
}
