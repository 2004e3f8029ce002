package com.evvirix.adnavplayer.playback

/** What the clock widget renders. */
enum class ClockFormat {
    /** Time only. */
    TIME,

    /** Time and date. */
    TIME_DATE,

    /** Date only. */
    DATE,
}
