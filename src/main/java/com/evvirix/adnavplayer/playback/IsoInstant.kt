package com.evvirix.adnavplayer.playback

import java.time.OffsetDateTime

/** ISO-8601 timestamps of the device API (with an offset or `Z`) to epoch milliseconds. */
object IsoInstant {
    /** Null for a null, blank or unparseable value. */
    fun parseEpochMs(raw: String?): Long? {
        val s = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            OffsetDateTime.parse(s).toInstant().toEpochMilli()
        } catch (_: Exception) {
            null
        }
    }
}
