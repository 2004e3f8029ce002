/*
 * Represents a daily window in minutes that may wrap past midnight, checking membership and
 * measuring its length.
 */
package com.evvirix.adnavplayer.capture

data class CaptureHours(val fromMin: Int, val toMin: Int) {
    /**
     * Equal bounds take the wrap branch, so every minute matches, consistent with a length of
     * 1440.
     */
    fun contains(minuteOfDay: Int): Boolean =
        if (fromMin < toMin) minuteOfDay in fromMin until toMin
        else minuteOfDay >= fromMin || minuteOfDay < toMin // окно через полночь

    /**
     * Wrapping example: 1320 to 120 gives 1440 - 1320 + 120 = 240.
     */
    val lengthMin: Int get() = if (toMin > fromMin) toMin - fromMin else DAY_MIN - fromMin + toMin

    companion object { const val DAY_MIN = 1440 }
}
