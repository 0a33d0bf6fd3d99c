/*
 * Closed set of three outcomes, Synced, Queued or Rejected, each holding one text.
 */
package com.example.data

sealed class SyncResult {
    data class Synced(val message: String) : SyncResult()
    data class Queued(val reason: String) : SyncResult()
    data class Rejected(val message: String) : SyncResult()
}
