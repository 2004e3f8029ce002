package com.evvirix.adnavplayer.playback

/**
 * One screen on the output: its content is composed at [canvasW]×[canvasH] and [segment] maps
 * its source region onto the output. [primary] is the session's own screen.
 */
data class ScreenPlacement(
    val screenId: String,
    val canvasW: Int,
    val canvasH: Int,
    val segment: OutputSegment,
    val primary: Boolean,
    val timezone: String?,
)
