package com.evvirix.adnavplayer.playback

object PackageWindow {
    /**
     * One hour; also the rounding unit for windowLengthFor, e.g. 61 minutes gives two hours.
     */
    const val WINDOW_MS = 60 * 60 * 1000L

    // Floors nowMs to the start of its aligned window.
    fun windowStartMs(nowMs: Long, windowMs: Long = WINDOW_MS): Long =
        nowMs - Math.floorMod(nowMs, windowMs)

    // Smallest whole number of WINDOW_MS that covers maxEndOffsetMs, at least one window.
    fun windowLengthFor(maxEndOffsetMs: Long): Long =
        if (maxEndOffsetMs <= WINDOW_MS) WINDOW_MS
        else ((maxEndOffsetMs + WINDOW_MS - 1) / WINDOW_MS) * WINDOW_MS
}
