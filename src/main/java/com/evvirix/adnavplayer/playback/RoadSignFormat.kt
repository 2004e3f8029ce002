package com.evvirix.adnavplayer.playback

import java.util.Locale

/** Text of a road-sign row. */
object RoadSignFormat {

    /**
     * A distance as a sign shows it: "350 м" below a kilometre, "1,2 км" below ten, "12 км" from
     * there; null when none is given or it is negative.
     */
    fun distance(meters: Int?): String? = when {
        meters == null || meters < 0 -> null
        meters < 1000 -> "$meters м"
        meters < 10_000 -> String.format(Locale.US, "%.1f км", meters / 1000.0).replace('.', ',')
        else -> "${Math.round(meters / 1000.0)} км"
    }
}
