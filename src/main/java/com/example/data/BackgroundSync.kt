/*
 * Keeps home screen data refreshed on a timer. start() launches one loop on the caller's scope,
 * switched to the IO dispatcher, that waits the interval and then calls
 * GarduRepository.segarkanBeranda() when logged in, logging failures and carrying on. stop()
 * clears the running flag and cancels that loop; refreshNow() refreshes once outside it.
 */
package com.example.data

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object BackgroundSync {
    private const val TAG = "BackgroundSync"
    private var syncScope: CoroutineScope? = null
    private var syncJob: Job? = null
    /**
     * Shared by start, stop and the loop; while true, start returns early, so a different interval
     * passed there is ignored until stop.
     */
    private var isSyncRunning = false
    private var refreshIntervalMs: Long = 30_000L

    fun start(scope: CoroutineScope, intervalMs: Long = 30_000L) {
        if (isSyncRunning) {
            Log.d(TAG, "Sync sudah berjalan, skip start()")
            return
        }

        refreshIntervalMs = intervalMs
        syncScope = scope
        isSyncRunning = true

        Log.d(TAG, "Mulai background sync dengan interval ${intervalMs}ms")

        syncJob = scope.launch(Dispatchers.IO) {
            // stop() cancels this loop, so a later start() never runs beside a loop still waiting
            // in its delay.
            while (isActive && isSyncRunning) {
                try {
                    // Waiting first means the first refresh comes one interval after start, for
                    // example 30 seconds.
                    delay(refreshIntervalMs)
                    if (GarduRepository.isLoggedIn.value) {
                        Log.d(TAG, "Refresh data dari server...")
                        GarduRepository.segarkanBeranda()
                        Log.d(TAG, "Data berhasil di-refresh")
                    }
                } catch (e: Exception) {
                    // Cancellation thrown by delay is also caught and logged here; the loop then
                    // ends because isActive is false.
                    Log.w(TAG, "Error saat refresh: ${e.message}", e)
                }
            }
        }
    }

    fun stop() {
        if (!isSyncRunning) return
        Log.d(TAG, "Menghentikan background sync")
        isSyncRunning = false
        // Only the loop is cancelled; the scope is forgotten, and its owner cancels it.
        syncJob?.cancel()
        syncJob = null
        syncScope = null
    }

    fun isRunning(): Boolean = isSyncRunning

    suspend fun refreshNow(): Boolean {
        return GarduRepository.segarkanBeranda()
    }

    fun setRefreshInterval(intervalMs: Long) {
        // The running loop reads this field at its next delay.
        refreshIntervalMs = intervalMs
        Log.d(TAG, "Interval refresh diubah menjadi ${intervalMs}ms")
    }
}
