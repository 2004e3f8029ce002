/*
 * Fills the event queue past its cap to exercise trimming: 1100 rows share one timestamp and
 * placeholder ids but carry unique idempotency keys, and are marked pending so they count as
 * unsent. Trimming runs before the counters are refreshed, so the displayed counts show the state
 * after the cap is applied.
 */
package com.evvirix.adnavplayer.ui

import androidx.compose.runtime.MutableIntState

import com.evvirix.adnavplayer.data.QueueGapStore
import com.evvirix.adnavplayer.data.db.PlaybackEventDao
import com.evvirix.adnavplayer.data.db.PlaybackEventEntity

import java.util.UUID

/** Queue-cap test: bulk-inserts 1100 finished playback events, then runs the trim
 *  and refreshes the counters. A failed insert is ignored. */
internal suspend fun floodPlaybackEvents(
    dao: PlaybackEventDao,
    store: QueueGapStore,
    dbTotal: MutableIntState,
    dbPending: MutableIntState,
    dbUploaded: MutableIntState,
) {
    val nowMs = System.currentTimeMillis()
    // createdAtMs = nowMs + i gives each row its own creation time, e.g. row 0 at nowMs and row
    // 1099 at nowMs + 1099, so rows can be told apart by age.
    val floods = (0 until 1100).map { i ->
        PlaybackEventEntity(
            eventId = UUID.randomUUID().toString(),
            idempotencyKey = "flood-$nowMs-$i",
            screenId = "flood",
            publicationId = "flood",
            playlistItemId = "flood",
            contentVersionId = "flood",
            bookingId = null,
            startedAtMs = nowMs,
            endedAtMs = nowMs,
            actualDurationMs = 0L,
            outcome = "completed",
            uploadStatus = "pending",
            createdAtMs = nowMs + i,
            uploadedAtMs = null,
        )
    }
    // An insert error is swallowed, and trimming and the counter refresh still run.
    try {
        dao.insertEvents(floods)
    } catch (e: Exception) {
    }
    enforceQueueCap(dao, store)
    refreshCounts(dao, dbTotal, dbPending, dbUploaded)
}
