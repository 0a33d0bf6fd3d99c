/*
 * Sends the final value and its source for a reading id back to the server on the IO dispatcher. A
 * blank or null id skips the call, and failures are only logged.
 */
package com.example.ocr

import android.util.Log
import com.example.data.api.EmsClient
import com.example.data.api.EmsHasilAkhirBaca
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lapor balik hasil bacaan akhir ke server. Bebas-gagal: kegagalan pelaporan
 * hanya dicatat ke log.
 */
suspend fun laporkanHasilBaca(idBacaan: String?, nilai: Double?, sumber: String) {
    if (idBacaan.isNullOrBlank()) return
    withContext(Dispatchers.IO) {
        try {
            EmsClient.apiBacaAngka.readNumberOutcome(
                idBacaan,
                EmsHasilAkhirBaca(nilai = nilai, sumber = sumber),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still stops. Only other
            // exceptions are swallowed.
            throw e
        } catch (e: Exception) {
            Log.i("PembacaDaring", "Hasil bacaan tidak tercatat: ${e.message}")
        }
    }
}
