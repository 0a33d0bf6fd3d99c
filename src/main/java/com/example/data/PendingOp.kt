package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One user action waiting in the offline queue to be sent to the server.
 *
 * [kind] is one of the KIND_* constants, [code] is the gardu code the action
 * concerns and [payload] carries the kind-specific data.
 */
@Entity(tableName = "pending_ops")
data class PendingOp(
    @PrimaryKey val id: String,
    val kind: String,
    val code: String,
    val payload: String,
    val createdAt: Long,
    /** Account that queued this row. */
    val owner: String = "",
    /** Number of failed attempts. */
    val percobaan: Int = 0,
    /** Epoch millis of the last attempt; 0 = never tried. */
    val terakhirCoba: Long = 0,
    /** Last failure description; empty if none. */
    val terakhirGagal: String = "",
    /** Consecutive failures. */
    val gagalBeruntun: Int = 0,
) {
    /** Operator-facing description. */
    val label: String
        get() = when (kind) {
            // Any kind not listed below falls back to the raw kind plus the code.
            KIND_MEASUREMENT -> "Pengukuran $code"
            KIND_READING -> "Bacaan menunggu dibaca ($code)"
            KIND_CREATE_SUBSTATION -> "Daftar gardu $code"
            KIND_UPDATE_SUBSTATION -> "Ubah gardu $code"
            KIND_DELETE_SUBSTATION -> "Hapus gardu $code"
            KIND_PHOTO -> "Foto bukti $code"
            else -> "$kind $code"
        }

    companion object {
        /**
         * These strings are stored in queued rows. Changing a value would leave existing rows with
         * a kind that matches no constant, so they would only get the fallback label.
         */
        const val KIND_MEASUREMENT = "measurement"
        const val KIND_READING = "bacaan"
        const val KIND_CREATE_SUBSTATION = "create_substation"
        const val KIND_UPDATE_SUBSTATION = "update_substation"
        const val KIND_DELETE_SUBSTATION = "delete_substation"
        const val KIND_PHOTO = "photo"
    }
}
