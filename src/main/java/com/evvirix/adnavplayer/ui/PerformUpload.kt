package com.evvirix.adnavplayer.ui

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.room.withTransaction
import com.evvirix.adnavplayer.capture.isoUtcMs
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.PlaybackErrorReason
import com.evvirix.adnavplayer.data.PlaybackEventDto
import com.evvirix.adnavplayer.data.PlaybackEventsUploadRequest
import com.evvirix.adnavplayer.data.ProofBatchUpload
import com.evvirix.adnavplayer.data.QueueGapStore
import com.evvirix.adnavplayer.data.db.AdNavDatabase
import com.evvirix.adnavplayer.data.db.PlaybackEventDao
import com.evvirix.adnavplayer.data.db.PlaybackEventEntity
import com.evvirix.adnavplayer.playback.PlaybackItem
import com.evvirix.adnavplayer.runtime.ServerClock
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Most events the queue keeps pending; older ones are dropped and counted as a gap. */
internal const val EVENT_QUEUE_CAP = 1000
private const val UPLOAD_BATCH = 100
/** Uploaded and rejected rows are kept this long, then deleted. */
private const val SETTLED_KEEP_MS = 7L * 24 * 60 * 60 * 1000

/**
 * Sends the pending playback events to events/playback, oldest first, in batches: accepted events
 * are marked uploaded, events the server rejects (422, alone in a batch) are marked rejected.
 * Another code stops the upload and leaves the rest pending; a 401 refreshes the session once and
 * goes on, a terminal refresh failure goes to [onTerminalAuthFailure]. Returns the status text.
 */
internal suspend fun performUpload(
    dao: PlaybackEventDao,
    tokenProvider: () -> String,
    dbTotal: MutableIntState,
    dbPending: MutableIntState,
    dbUploaded: MutableIntState,
    refreshSession: suspend () -> AuthOutcome,
    onTerminalAuthFailure: () -> Unit,
): String {
    var uploaded = 0
    var rejected = 0
    var refreshed = false
    suspend fun uploadAll(): String {
        while (true) {
            val batch = dao.getPendingEvents(UPLOAD_BATCH)
            if (batch.isEmpty()) return "uploaded $uploaded, rejected $rejected"
            val outcome = ProofBatchUpload.upload(batch) { events ->
                ApiClient.deviceApi.uploadPlaybackEvents(
                    "Bearer ${tokenProvider()}", PlaybackEventsUploadRequest(events.map { it.toDto() }),
                ).code()
            }
            val nowMs = ServerClock.now()
            if (outcome.accepted.isNotEmpty()) dao.markUploaded(outcome.accepted.map { it.eventId }, nowMs)
            if (outcome.rejected.isNotEmpty()) dao.markRejected(outcome.rejected.map { it.eventId }, nowMs)
            uploaded += outcome.accepted.size
            rejected += outcome.rejected.size
            val code = outcome.stoppedCode ?: continue
            if (code == 401 && !refreshed) {
                refreshed = true
                if (refreshForUpload(refreshSession, onTerminalAuthFailure)) continue
            }
            return "stopped on HTTP $code (uploaded $uploaded, rejected $rejected)"
        }
    }
    return try {
        uploadAll().also { refreshCounts(dao, dbTotal, dbPending, dbUploaded) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        "failed: ${e.javaClass.simpleName} (uploaded $uploaded, rejected $rejected)"
    }
}

/**
 * Keeps at most [EVENT_QUEUE_CAP] pending events: the oldest beyond it are deleted and recorded in
 * [store] as a gap. Settled events older than a week are deleted too.
 */
internal suspend fun enforceQueueCap(dao: PlaybackEventDao, store: QueueGapStore) {
    val over = dao.countPending() - EVENT_QUEUE_CAP
    if (over > 0) {
        dao.deleteOldestPending(over)
        store.record(over)
        Log.w("PlaybackScreen", "event queue over its cap: $over oldest pending events dropped")
    }
    dao.deleteSettledBefore(ServerClock.now() - SETTLED_KEEP_MS)
}

/** Reads the queue's total, pending and uploaded counts into the three states. */
internal suspend fun refreshCounts(
    dao: PlaybackEventDao,
    dbTotal: MutableIntState,
    dbPending: MutableIntState,
    dbUploaded: MutableIntState,
) {
    dbTotal.intValue = dao.countAll()
    dbPending.intValue = dao.countPending()
    dbUploaded.intValue = dao.countUploaded()
}

/**
 * Queues the playback event of [item], which ended with [wake] ([WakeKind.ENDED] "completed",
 * [WakeKind.ERROR] "error" with the engine's error reason, otherwise "interrupted"). Its start is
 * the real start the listener noted, or [attemptedAtMs] for an item that never played. The row is
 * built at once, from the engine as it is, and written on [scope] together with keeping the queue cap.
 */
internal fun recordPlaybackEvent(
    scope: CoroutineScope,
    db: AdNavDatabase,
    store: QueueGapStore,
    engine: SchedulerEngine,
    item: PlaybackItem,
    wake: WakeKind?,
    attemptedAtMs: Long,
    publicationId: String?,
    screenId: String?,
) {
    val outcome = when (wake) {
        WakeKind.ENDED -> "completed"
        WakeKind.ERROR -> "error"
        else -> "interrupted"
    }
    val played = engine.playingObserved
    val startedAtMs = if (played) engine.startedAtMs else attemptedAtMs
    val nowMs = ServerClock.now()
    // The end follows the start on the monotonic clock, which clock syncs do not shift.
    val durationMs = if (played) SystemClock.elapsedRealtime() - engine.startedElapsedMs else null
    val event = PlaybackEventEntity(
        eventId = UUID.randomUUID().toString(),
        idempotencyKey = "${screenId.orEmpty()}:${item.playlistItemId ?: item.contentVersionId}:$startedAtMs",
        publicationId = publicationId.orEmpty(),
        playlistItemId = item.playlistItemId.orEmpty(),
        screenId = screenId.orEmpty(),
        contentVersionId = item.contentVersionId,
        bookingId = item.bookingId,
        startedAtMs = startedAtMs,
        endedAtMs = durationMs?.let { startedAtMs + it } ?: nowMs,
        actualDurationMs = durationMs,
        outcome = outcome,
        uploadStatus = "pending",
        createdAtMs = nowMs,
        uploadedAtMs = null,
        errorReason = if (wake == WakeKind.ERROR) engine.errorReason else null,
    )
    scope.launch {
        try {
            // One transaction, so that no reader sees the queue past its cap in between.
            db.withTransaction {
                db.playbackEventDao().insertEvent(event)
                enforceQueueCap(db.playbackEventDao(), store)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("PlaybackScreen", "playback event not queued: ${e.message}")
        }
    }
}

private fun PlaybackEventEntity.toDto() = PlaybackEventDto(
    publicationId = publicationId,
    playlistItemId = playlistItemId,
    screenId = screenId,
    contentVersionId = contentVersionId,
    bookingId = bookingId,
    startedAt = isoUtcMs(startedAtMs),
    endedAt = endedAtMs?.let(::isoUtcMs),
    actualDurationMs = actualDurationMs,
    outcome = outcome,
    idempotencyKey = idempotencyKey,
    errorReason = PlaybackErrorReason.forWire(outcome, errorReason),
)
