/*
 * Holds an applied package's playback items with its publication metadata, and builds their slot
 * schedule once, when the instance is constructed.
 */
package com.evvirix.adnavplayer.ui

import com.evvirix.adnavplayer.playback.PlaybackItem
import com.evvirix.adnavplayer.playback.SlotScheduler

/**
 * Because schedule is a body property, copy() builds it again from the new items, and equals
 * ignores it.
 */
internal data class ActivePackage(
    val items: List<PlaybackItem>,
    val publicationId: String?,
    val versionNo: Int?,
    val packageHash: String?,
    val effectiveToMs: Long? = null,
) {
    /** Расписание, построенное по [items]. */
    val schedule: SlotScheduler.Schedule = SlotScheduler.Schedule.build(items)
}
