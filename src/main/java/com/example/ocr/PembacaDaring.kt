/*
 * Reads a number from a meter photo by uploading it to the EMS server, shrinking it first when it
 * is over the upload limit, and turns the reply into a HasilBaca. The target's key, label, unit,
 * bounds and slot travel as multipart fields along with the idGardu value and the session device
 * id. Failures other than cancellation return a HasilBaca carrying an error message and the
 * fallback source. HTTP errors mark StatusEms as answering and IO errors mark it as unreachable.
 */
package com.example.ocr

import android.util.Log
import com.example.data.PhotoStore
import com.example.data.StatusEms
import com.example.data.api.EmsClient
import com.example.data.api.EmsMultipart
import com.example.data.api.EmsSession
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Pembaca Daring: mengunggah foto meter ke server EMS lalu mengembalikan angka
 * yang dibaca server.
 *
 * Jenis target disampaikan lewat "kunci", lengkap dengan label, satuan dan batas
 * min/maks.
 */
class PembacaDaring(
    /** Id gardu yang dikirim bersama foto. */
    private val idGardu: () -> String? = { null },
) : PembacaAngka {

    // Availability follows KemampuanBaca's active flag, not any state of this instance.
    override val tersedia: Boolean get() = KemampuanBaca.aktif

    override suspend fun baca(
        jalurFoto: String,
        target: PenafsirAngka.TargetBaca,
    ): HasilBaca = withContext(Dispatchers.IO) {
        val kemampuan = KemampuanBaca.kini.value
        // This source name is used when the server gives none or the call fails: the capability's
        // provider, else "daring".
        val sumberFallback = kemampuan?.penyedia ?: "daring"

        val berkas = File(jalurFoto)
        // A missing or empty file is rejected before any network call, so StatusEms is left
        // untouched.
        if (!berkas.exists() || berkas.length() == 0L) {
            return@withContext HasilBaca(null, sumberFallback, null, "Foto tidak ditemukan di perangkat.")
        }
        // Kecilkan di tempat bila lewat batas unggah.
        if (berkas.length() > MAKS_UNGGAH_BYTES) PhotoStore.shrinkInPlace(berkas)

        try {
            // A blank key is sent as "lainnya", and a blank label falls back to the key, so an
            // empty key and an empty label both become "lainnya".
            val kunci = target.kunci.ifBlank { "lainnya" }
            val hasil = EmsClient.apiBacaAngka.readNumber(
                photo = EmsMultipart.photoPart(berkas),
                fieldKey = EmsMultipart.text(kunci)!!,
                label = EmsMultipart.text(target.label.ifBlank { kunci })!!,
                unit = EmsMultipart.text(target.satuan),
                min = EmsMultipart.text(target.min?.let { PenafsirAngka.tulisAngka(it) }),
                max = EmsMultipart.text(target.maks?.let { PenafsirAngka.tulisAngka(it) }),
                transformerId = EmsMultipart.text(idGardu()),
                deviceId = EmsMultipart.text(EmsSession.deviceId),
                slot = EmsMultipart.text(target.slot),
            )
            StatusEms.menjawab()
            // Only the first server number supplies the score, and the texts of the rest become
            // barisLain. A reply of three numbers yields one result with two extra lines, and an
            // empty reply yields a null result.
            val angkaServer = hasil.angka.firstOrNull()
            val teks = hasil.angka.map { it.teks }
            HasilBaca(
                hasil = teks.firstOrNull()?.let {
                    DekoderYolo.Hasil(
                        teks = it,
                        skor = angkaServer?.skor?.toFloat() ?: 0f,
                        barisLain = teks.drop(1),
                    )
                },
                mesin = hasil.mesin.ifBlank { sumberFallback },
                idBacaan = hasil.id,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            // An HTTP error still means the server responded. The server's own error message is
            // preferred over the status-code text.
            StatusEms.menjawab()
            HasilBaca(
                null, sumberFallback, null,
                EmsClient.errorMessageFrom(e.response()?.errorBody()?.string())
                    ?: "Server menolak membaca foto (${e.code()}).",
            )
        } catch (e: IOException) {
            StatusEms.takTerjangkau()
            HasilBaca(null, sumberFallback, null, "Tidak ada sambungan ke server EMS.")
        } catch (e: Exception) {
            // Galat lain tidak menandai server sebagai tak terjangkau.
            Log.w(TAG, "Pembacaan daring gagal: ${e.message}")
            HasilBaca(null, sumberFallback, null, e.message ?: "Pembacaan gagal.")
        }
    }

    override fun tutup() {
        // Tak ada sumber daya lokal yang dibuka oleh satu pemanggilan.
    }

    companion object {
        private const val TAG = "PembacaDaring"

        /** Batas ukuran foto yang diunggah. */
        private const val MAKS_UNGGAH_BYTES = 4L * 1024 * 1024
    }
}
