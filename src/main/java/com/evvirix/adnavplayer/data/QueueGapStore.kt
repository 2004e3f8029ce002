/*
 * Accumulates queue-overflow totals in a private SharedPreferences file: record increments the gap
 * count, adds to the dropped total and stamps the current wall-clock time, while stats reads all
 * three back, each defaulting to zero.
 */
package com.evvirix.adnavplayer.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists queue-overflow events in a tiny separate prefs file, so that lost
 * delivery history stays visible.
 */
class QueueGapStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun record(dropped: Int) {
        // Zero or negative counts are ignored, so only real losses count as a gap.
        if (dropped <= 0) return
        // Example: stored count 2 and dropped 10, then record(5) stores 3 and 15.
        prefs.edit()
            .putInt(KEY_COUNT, prefs.getInt(KEY_COUNT, 0) + 1)
            .putInt(KEY_DROPPED, prefs.getInt(KEY_DROPPED, 0) + dropped)
            .putLong(KEY_LAST, System.currentTimeMillis())
            .apply()
    }

    fun stats(): QueueGapStats = QueueGapStats(
        gapCount = prefs.getInt(KEY_COUNT, 0),
        totalDropped = prefs.getInt(KEY_DROPPED, 0),
        lastGapAtMs = prefs.getLong(KEY_LAST, 0L),
    )

    private companion object {
        const val PREFS_NAME = "adnav_queue_gaps"
        const val KEY_COUNT = "gap_count"
        const val KEY_DROPPED = "total_dropped"
        const val KEY_LAST = "last_gap_at_ms"
    }
}
