/*
 * Holds one playback event as immutable values: its identifiers, timing, outcome and upload state.
 */
package com.evvirix.adnavplayer.data.db

/**
 * End time, actual duration, upload time and booking ID may be null, and errorReason defaults to
 * null when it is not passed.
 */
data class PlaybackEventEntity(
    val eventId: String,
    val idempotencyKey: String,
    val publicationId: String,
    val playlistItemId: String,
    val screenId: String,
    val contentVersionId: String,
    val bookingId: String?,
    val startedAtMs: Long,
    val endedAtMs: Long?,
    val actualDurationMs: Long?,
    val outcome: String,
    val uploadStatus: String,
    val createdAtMs: Long,
    val uploadedAtMs: Long?,
    val errorReason: String? = null,
)
