package com.example.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Menyimpan foto bukti di memori internal aplikasi.
 */
object PhotoStore {
    private const val DIR = "bukti"

    // Sisi terpanjang foto bukti setelah diperkecil.
    private const val MAX_EDGE = 1600
    private const val QUALITY = 80

    /**
     * Creates the folder on any call where it is missing, so callers need not.
     */
    fun dir(context: Context): File = File(context.filesDir, DIR).apply { if (!exists()) mkdirs() }

    fun newCaptureFile(context: Context): File =
        File(dir(context), "bukti-${UUID.randomUUID().toString().take(12)}.jpg")

    /**
     * FileProvider only resolves this authority if the provider is declared with the same package
     * name plus ".fileprovider".
     */
    fun uriFor(context: Context, file: File): Uri = FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", file
    )

    /**
     * Memperkecil foto hasil kamera agar masuk akal disimpan dan diunggah.
     *
     * Hanya mengecilkan; tak pernah membesarkan foto yang sudah kecil. Dan sampel
     * pertama dilakukan oleh decoder sebelum Bitmap dipakai — supaya JPEG besar tidak
     * memenuhi heap hanya untuk ditampilkan di 1600 piksel.
     *
     * Bila sesuatu gagal di tengah jalan (bukan JPEG, file terpotong, hampir tidak
     * ada memori), berkasnya dibiarkan apa adanya.
     */
    fun shrinkInPlace(file: File): Boolean {
        val sementara = File("${file.path}.tmp")
        return try {
            // 1. Baca ukurannya saja, belum satu piksel pun.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            // If this is not a decodable image, stop before any temporary file exists.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false

            // 2. Naikkan sampel hanya sejauh perlu. 2 pangkat, karena itu yang diterima decoder.
            var sample = 1
            // Halve only while both sides stay above twice MAX_EDGE, so the decoded long edge
            // never drops to 1600 or below once sampling starts. Example: 6000×4000 stops at
            // sample 2 (3000×2000). 4000×3000 stays at 1 because 3000 is not above 3200.
            while (bounds.outWidth / sample > MAX_EDGE * 2 && bounds.outHeight / sample > MAX_EDGE * 2) {
                sample *= 2
            }
            val dicicil = BitmapFactory.decodeFile(
                file.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: return false

            // 3. Baru sekarang atur persisnya dengan skala berkas.
            val skala = MAX_EDGE.toFloat() / maxOf(dicicil.width, dicicil.height)
            // Example: 3000×2000 gives a scale of 1600/3000 ≈ 0.533, which becomes 1600×1066. A
            // scale of 1 or more keeps the bitmap as it is.
            val bersih = if (skala < 1f) {
                Bitmap.createScaledBitmap(
                    dicicil,
                    (dicicil.width * skala).toInt(),
                    (dicicil.height * skala).toInt(),
                    true,
                )
            } else dicicil

            // Putar dulu, SEBELUM EXIF hilang: orientasinya hanya tercatat di EXIF berkas asli.
            val tegak = rotateByExif(file, bersih)

            // 4. Bitmap-nya dikompres ulang ke berkas sementara, lalu menggantikan berkas asli hanya
            //    bila berhasil. JPEG dibuat ulang dari nol, sehingga metadata EXIF lama tidak ikut terbawa.
            val tertulis = FileOutputStream(sementara).use { out ->
                tegak.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
            }
            // Each distinct bitmap is recycled once. The same object can be bersih, tegak and
            // dicicil when neither scaling nor rotation happened.
            if (tegak !== dicicil) tegak.recycle()
            if (bersih !== dicicil && bersih !== tegak) bersih.recycle()
            dicicil.recycle()
            // error throws, so a failed write or rename goes through the catch, which deletes the
            // temporary file and returns false.
            if (!tertulis || !sementara.renameTo(file)) error("kompres atau ganti berkas gagal")
            true
        } catch (e: Throwable) {
            // Termasuk OutOfMemoryError: berkas asli tetap utuh, berkas sementara dibuang.
            sementara.delete()
            Log.w("PhotoStore", "Foto gagal diperkecil, dipakai apa adanya: ${e.message}")
            false
        }
    }

    /**
     * Memutar gambar sesuai arah kamera yang tercatat di EXIF-nya.
     *
     * [file] harus sama dengan berkas yang di-decode [bitmap]; dari sanalah orientasinya
     * dibaca, karena bitmapnya sendiri sudah kehilangan petunjuk itu.
     */
    private fun rotateByExif(file: File, bitmap: Bitmap): Bitmap {
        val sudut = try {
            when (ExifInterface(file.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            ) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                // Only pure rotations are handled. Mirrored or unknown orientations leave the
                // bitmap unrotated.
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (_: Exception) {
            // Unreadable EXIF means no rotation, rather than a failed shrink.
            0f
        }
        if (sudut == 0f) return bitmap
        val matriks = Matrix().apply { postRotate(sudut) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matriks, true)
    }

    fun delete(path: String) {
        // Any failure is swallowed, and the delete result is ignored.
        runCatching { File(path).delete() }
    }

    /**
     * Locale.US keeps ASCII digits. XXX writes the offset as +hh:mm, or Z at UTC.
     */
    fun isoNow(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())
}
