/*
 * Drains the pending sync queue in the background through WorkManager. jadwalkan enqueues one
 * unique request that needs a network connection and backs off exponentially from 30 seconds.
 * doWork initialises GarduRepository, returns early when nobody is logged in or the queue is
 * empty, flushes, and asks for a retry while anything is left.
 */
package com.example.data

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.data.api.EmsSession
import java.util.concurrent.TimeUnit

class PengirimAntrean(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "PengirimAntrean"
        private const val NAMA = "kirim-antrean-gardu"

        fun jadwalkan(context: Context) {
            val work =
                OneTimeWorkRequest.Builder(PengirimAntrean::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                    .build()
            try {
                // With KEEP, a request already queued or running under NAMA is left as it is and
                // this one is dropped, so repeated calls do not pile up.
                WorkManager.getInstance(context).enqueueUniqueWork(NAMA, ExistingWorkPolicy.KEEP, work)
            } catch (e: Exception) {
                Log.w(TAG, "Tidak bisa menjadwalkan pengiriman latar: ${e.message}")
            }
        }
    }

    override suspend fun doWork(): Result {
        // doWork reads the queue and flushes through GarduRepository, so it is initialised first.
        GarduRepository.init(applicationContext)

        if (!EmsSession.isLoggedIn) {
            Log.i(TAG, "Belum masuk; antrean menunggu petugas masuk lagi.")
            // Success rather than retry means no backoff loop while logged out; the queue stays
            // until jadwalkan runs again.
            return Result.success()
        }
        if (SyncQueue.pendingCount.value == 0) return Result.success()

        val terkirim =
            try {
                GarduRepository.flushPendingQueue()
            } catch (e: Exception) {
                Log.w(TAG, "Flush latar gagal: ${e.message}")
                // Retry reruns under the backoff set in jadwalkan, starting at 30 seconds and
                // growing exponentially.
                return Result.retry()
            }

        val bersisa = SyncQueue.pendingCount.value
        Log.i(TAG, "Flush latar: $terkirim terkirim, $bersisa tersisa.")

        // Anything still queued after the flush, such as held operations, leads to another
        // attempt.
        return if (bersisa == 0) Result.success() else Result.retry()
    }
}
