package com.evvirix.adnavplayer.playback

/**
 * The resolved multi-screen output: an [outputW]×[outputH] canvas with one placement per screen,
 * in layout order. [notes] says what the planner dropped or corrected.
 */
data class OutputPlan(
    val outputW: Int,
    val outputH: Int,
    val placements: List<ScreenPlacement>,
    val notes: List<String>,
) {
    /** The placements other than the session's own screen. */
    val extras: List<ScreenPlacement> get() = placements.filter { !it.primary }
}
