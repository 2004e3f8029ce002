package com.evvirix.adnavplayer.playback

/** Text sizes and gap chosen for a clock box, in pixels. */
data class ClockFit(
    val timePx: Float,
    val datePx: Float,
    val shortDate: Boolean,
    val gapPx: Float = 0f,
)
