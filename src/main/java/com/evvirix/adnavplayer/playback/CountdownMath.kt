package com.evvirix.adnavplayer.playback

/** Countdown arithmetic for the countdown widget. */
object CountdownMath {

    /** What is left until the target, in whole units; [done] once the target is reached. */
    data class Parts(val done: Boolean, val days: Int, val hours: Int, val minutes: Int, val seconds: Int)

    /** The time from [nowMs] to [targetEpochMs], floored to the second. */
    fun parts(targetEpochMs: Long, nowMs: Long): Parts {
        val left = (targetEpochMs - nowMs) / 1000
        if (left <= 0) return Parts(true, 0, 0, 0, 0)
        return Parts(
            done = false,
            days = (left / 86_400).toInt(),
            hours = (left % 86_400 / 3_600).toInt(),
            minutes = (left % 3_600 / 60).toInt(),
            seconds = (left % 60).toInt(),
        )
    }

    /** The Russian plural form for [n]: [one] for 1, 21; [few] for 2–4, 22; [many] for 5–20, 11–14, 0. */
    fun plural(n: Int, one: String, few: String, many: String): String {
        val a = kotlin.math.abs(n)
        return when {
            a % 10 == 1 && a % 100 != 11 -> one
            a % 10 in 2..4 && a % 100 !in 12..14 -> few
            else -> many
        }
    }
}
