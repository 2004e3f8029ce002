package com.evvirix.adnavplayer.watchdog

/**
 * The watchdog's decisions: which crash times count as recent, how long to wait before a restart
 * after a crash, and when a hidden player is brought back to the front.
 */
object WatchdogPolicy {
    /** Crashes within this window before now count as recent. */
    const val CRASH_WINDOW_MS = 10 * 60_000L

    /** At most this many recent crash times are kept. */
    const val MAX_CRASH_TIMES = 10

    /** Restart delay after the 1st, 2nd, 3rd and any further recent crash: a crash loop backs off. */
    val RESTART_DELAYS_MS = listOf(2_000L, 10_000L, 60_000L, 300_000L)

    /** How long the player may stay hidden before the keep-alive service brings it back. */
    const val HIDDEN_LIMIT_MS = 60_000L

    /** The recent crash times among [times], oldest first, at most [MAX_CRASH_TIMES]. */
    fun keepCrashTimes(times: List<Long>, nowMs: Long): List<Long> =
        times.filter { nowMs - it in 0..CRASH_WINDOW_MS }.sorted().takeLast(MAX_CRASH_TIMES)

    /** The restart delay for the number of recent crashes in [times] (the current one included). */
    fun restartDelayMs(times: List<Long>, nowMs: Long): Long {
        val recent = keepCrashTimes(times, nowMs).size
        return RESTART_DELAYS_MS[(recent - 1).coerceIn(0, RESTART_DELAYS_MS.lastIndex)]
    }

    /**
     * True when the player is not resumed and was hidden at [hiddenSinceMs] (0: never shown in
     * this process) more than [HIDDEN_LIMIT_MS] ago, unless an update is [updating].
     */
    fun shouldBringToFront(resumed: Boolean, hiddenSinceMs: Long, nowMs: Long, updating: Boolean): Boolean =
        !updating && !resumed && nowMs - hiddenSinceMs > HIDDEN_LIMIT_MS
}
