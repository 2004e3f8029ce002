package com.evvirix.adnavplayer.playback

/**
 * Picks what plays next from a package's items.
 *
 * Items with a start offset are timed slots: each plays once per package window
 * ([PackageWindow], aligned to the hour), from its offset on. Between slots, and in a package
 * without offsets, the other items rotate in playlist order. Ads drop out once [AdExpiry] no
 * longer allows them, so only fillers remain.
 */
object SlotScheduler {

    /** A package's items split into timed [slots] and the [rotation], with the slots' window. */
    class Schedule(
        val slots: List<PlaybackItem>,
        val rotation: List<PlaybackItem>,
        val windowMs: Long,
    ) {
        /** Start of the window that [nowMs] falls in. */
        fun windowStartMs(nowMs: Long): Long = PackageWindow.windowStartMs(nowMs, windowMs)

        companion object {
            fun build(items: List<PlaybackItem>): Schedule {
                val slots = items.filter { it.startOffsetMs != null }.sortedBy { it.startOffsetMs }
                val maxEndMs = slots.maxOfOrNull { it.startOffsetMs!! + (it.durationMs ?: 0) } ?: 0L
                return Schedule(slots, items.filter { it.startOffsetMs == null }, PackageWindow.windowLengthFor(maxEndMs))
            }
        }
    }

    /**
     * Play [item] (a slot when [slotKey] is set), or, with no item, wait until [untilMs]; no item
     * and no [untilMs] means nothing is left to play.
     * [untilMs] is the next slot's start, where a rotation item gives way.
     */
    data class Pick(val item: PlaybackItem?, val slotKey: String?, val untilMs: Long?)

    /** Key of a slot in the window starting at [windowStartMs]; a played key is not played again. */
    fun slotKey(windowStartMs: Long, item: PlaybackItem): String =
        "$windowStartMs/${item.playlistItemId ?: item.contentVersionId}@${item.startOffsetMs}"

    /**
     * A slot is due from its offset until its end; a must-play slot, or one of unknown length,
     * stays due for the rest of the window. Otherwise the rotation item at [rotationCursor] plays,
     * unless [errorStreak] items in a row failed, as many as the rotation holds: then the rotation
     * waits for the next slot.
     */
    fun next(
        schedule: Schedule,
        nowMs: Long,
        playedSlotKeys: Set<String>,
        rotationCursor: Int,
        errorStreak: Int,
        adsAllowed: Boolean,
    ): Pick {
        val windowStart = schedule.windowStartMs(nowMs)
        val atMs = nowMs - windowStart
        val slots = schedule.slots.filter { adsAllowed || it.kind == PlaybackItemKind.FILLER }
        slots.firstOrNull { s ->
            val offset = s.startOffsetMs!!
            slotKey(windowStart, s) !in playedSlotKeys && offset <= atMs &&
                (s.mustPlay || s.durationMs == null || atMs < offset + s.durationMs)
        }?.let { return Pick(it, slotKey(windowStart, it), null) }
        // The next slot start, later in this window or else the first one of the next window.
        val nextSlotMs = slots.firstOrNull { it.startOffsetMs!! > atMs }?.let { windowStart + it.startOffsetMs!! }
            ?: slots.firstOrNull()?.let { windowStart + schedule.windowMs + it.startOffsetMs!! }
        val rotation = schedule.rotation.filter { adsAllowed || it.kind == PlaybackItemKind.FILLER }
        if (rotation.isEmpty() || errorStreak >= rotation.size) return Pick(null, null, nextSlotMs)
        return Pick(rotation[rotationCursor.mod(rotation.size)], null, nextSlotMs)
    }
}
