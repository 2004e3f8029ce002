/*
 * Checks WatchdogPolicy's pure rules. Crash times outside CRASH_WINDOW_MS are dropped and at most
 * MAX_CRASH_TIMES are kept. The restart delay grows with the kept crashes, from the first to the
 * last entry of RESTART_DELAYS_MS. A resumed player, or one hidden exactly HIDDEN_LIMIT_MS, is not
 * brought to the front.
 */
package com.evvirix.adnavplayer.watchdog

import com.evvirix.adnavplayer.watchdog.WatchdogPolicy.CRASH_WINDOW_MS
import com.evvirix.adnavplayer.watchdog.WatchdogPolicy.HIDDEN_LIMIT_MS
import com.evvirix.adnavplayer.watchdog.WatchdogPolicy.RESTART_DELAYS_MS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class WatchdogPolicyTest {
    private val now = 1_000_000_000L

    @Test
    fun onlyRecentCrashesCountAndACrashLoopWaitsTheLongestDelay() {
        // One ms older than the crash window, so it is dropped.
        val old = now - CRASH_WINDOW_MS - 1
        assertEquals(listOf(now), WatchdogPolicy.keepCrashTimes(listOf(old, now), now))
        // One recent crash picks the first delay.
        assertEquals(RESTART_DELAYS_MS.first(), WatchdogPolicy.restartDelayMs(listOf(old, now), now))
        // Twenty crashes one second apart; keepCrashTimes trims them to MAX_CRASH_TIMES.
        val loop = List(20) { now - it * 1_000L }
        assertEquals(WatchdogPolicy.MAX_CRASH_TIMES, WatchdogPolicy.keepCrashTimes(loop, now).size)
        assertEquals(RESTART_DELAYS_MS.last(), WatchdogPolicy.restartDelayMs(loop, now))
    }

    @Test
    fun aResumedOrBrieflyHiddenPlayerIsLeftAlone() {
        assertFalse(WatchdogPolicy.shouldBringToFront(true, 0L, now, false))
        // Hidden for exactly HIDDEN_LIMIT_MS is still left alone, so the limit must be exceeded.
        assertFalse(WatchdogPolicy.shouldBringToFront(false, now - HIDDEN_LIMIT_MS, now, false))
    }
}
