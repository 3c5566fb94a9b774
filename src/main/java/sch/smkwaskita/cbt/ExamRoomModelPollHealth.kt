/*
 * Reports one client health code to the journal, stamped with the elapsed-realtime clock. It then
 * flushes queued events and returns the flush result, or null when there is no engine.
 */
package sch.smkwaskita.cbt

import android.os.SystemClock

internal suspend fun pollHealth(model: ExamRoomModel): Boolean? {
    val state = model.mutable.value
    val engine = model.engine
    // Report the most relevant client health state before flushing queued events.
    engine?.journal?.health(
        when {
            model.photoStorageFailed -> "client_photo_io_failed"
            state.errorCode in setOf("LOCAL_STORAGE_FAILED", "LOCAL_AUTH_STORAGE_FAILED") -> "client_storage_failed"
            state.errorCode == "COMMAND_HTTP_REJECTED" -> "client_http_rejected"
            state.errorCode == "STATE_UNAVAILABLE" -> "client_state_unavailable"
            state.errorCode == "RATE_LIMITED" -> "client_rate_limited"
            state.errorCode in setOf("WRITER_CONFLICT", "REVISION_CONFLICT") -> "client_writer_conflict"
            state.localGuardPending -> "client_guard_pending"
            state.photoPending -> "client_photo_pending"
            state.pending > 0 -> "client_network_pending"
            else -> "client_sync_ok"
        },
        SystemClock.elapsedRealtime()
    )
    return model.engine?.flushEvents()
}
