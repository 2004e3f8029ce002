package com.evvirix.adnavplayer.playback

/** How the time and date lines are arranged in the clock box. */
enum class ClockArrangement { TIME, DATE, STACKED, ROW }
