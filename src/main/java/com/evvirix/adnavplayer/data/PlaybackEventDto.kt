/*
 * Describes one playback record as a Gson-serialized object, with the snake_case JSON key of each
 * field set by its SerializedName annotation.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * Booking id, end time, duration and error reason are nullable, and errorReason defaults to null
 * so callers may omit it.
 */
data class PlaybackEventDto(
    @SerializedName("publication_id") val publicationId: String,
    @SerializedName("playlist_item_id") val playlistItemId: String,
    @SerializedName("screen_id") val screenId: String,
    @SerializedName("content_version_id") val contentVersionId: String,
    @SerializedName("booking_id") val bookingId: String?,
    @SerializedName("started_at") val startedAt: String,
    @SerializedName("ended_at") val endedAt: String?,
    @SerializedName("actual_duration_ms") val actualDurationMs: Long?,
    @SerializedName("outcome") val outcome: String,
    @SerializedName("idempotency_key") val idempotencyKey: String,
    @SerializedName("error_reason") val errorReason: String? = null,
)
