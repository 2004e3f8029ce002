/*
 * Holds a process-wide snapshot of the item now playing. describe builds that snapshot from
 * playback fields as an ordered map with a UTC millisecond timestamp, set publishes it to readers,
 * and clear empties it.
 */
package com.evvirix.adnavplayer.runtime

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Live "what is playing right now" descriptor.
 *
 * Shape:
 *   { playlist_item_id, content_version_id, booking_id?, kind:"ad"|"filler", started_at }
 * `started_at` is RFC3339 UTC.
 */
object NowPlaying {
    /**
     * Volatile, so a map published by set on one thread is seen by readers on other threads.
     */
    @Volatile
    var current: Map<String, Any?>? = null
        private set

    fun set(value: Map<String, Any?>) {
        current = value
    }

    fun clear() {
        current = null
    }

    fun describe(
        playlistItemId: String?,
        contentVersionId: String,
        bookingId: String?,
        isFiller: Boolean,
        startedAtMs: Long,
    ): Map<String, Any?> {
        val map = linkedMapOf<String, Any?>()
        map["playlist_item_id"] = playlistItemId
        map["content_version_id"] = contentVersionId
        if (!bookingId.isNullOrBlank()) map["booking_id"] = bookingId
        map["kind"] = if (isFiller) "filler" else "ad"
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; for
        // example, 0 ms formats as 1970-01-01T00:00:00.000Z.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        map["started_at"] = fmt.format(Date(startedAtMs))
        return map
    }
}
