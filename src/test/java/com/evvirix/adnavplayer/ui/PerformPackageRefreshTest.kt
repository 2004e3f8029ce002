/*
 * Checks performPackageRefresh with a fixed refresh result and session outcome. The test keeps the
 * wake channel, the pending package and a count of session-ending calls. All other state holders
 * are fresh on each call. An applied package lands in pending and queues a REEVALUATE wake.
 * Revoked, or a failing refresh whose session outcome is TERMINAL, calls the ending callback.
 */
package com.evvirix.adnavplayer.ui

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.runtime.PackageRefreshResult
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PerformPackageRefreshTest {
    /**
     * Unlimited, so a wake can be sent with no consumer running and read afterwards with
     * tryReceive.
     */
    private val wakes = Channel<Wake>(Channel.UNLIMITED)
    private val pending = mutableStateOf<ActivePackage?>(null)
    /**
     * Counts calls of the session-ending callback passed to performPackageRefresh.
     */
    private var terminal = 0

    /**
     * runBlocking waits for the refresh to finish, so the assertions after each call see its
     * effects.
     */
    private fun refresh(result: PackageRefreshResult, session: AuthOutcome = AuthOutcome.OK) = runBlocking {
        performPackageRefresh(
            { result }, SchedulerEngine(), wakes, null, mutableStateOf(""), mutableStateOf(false),
            mutableStateOf(null), pending, { session }, { terminal++ }, mutableStateOf(0L), "auto",
        )
    }

    /**
     * The state writes above post Compose's apply notification to the main looper; it must run
     * before the looper is reset, or Compose's main dispatcher stays stuck for later tests.
     */
    @After
    fun drainMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun anAppliedPackageWaitsInPendingAndWakesAnIdleScheduler() {
        refresh(PackageRefreshResult.Applied(AppliedPackage("pub", 2, "h2", 0, null, emptyList())))
        assertEquals("h2", pending.value?.packageHash)
        assertEquals(WakeKind.REEVALUATE, wakes.tryReceive().getOrNull()?.kind)
    }

    @Test
    fun revokedOrATerminalSessionRefreshEndsTheSession() {
        // Unauthorized with an OK session outcome does not end the session.
        refresh(PackageRefreshResult.Unauthorized)
        assertEquals(0, terminal)
        // The same kind of failure ends it once the session outcome is TERMINAL.
        refresh(PackageRefreshResult.ScopeMissing, AuthOutcome.TERMINAL)
        assertEquals(1, terminal)
        // Revoked ends the session even though the session outcome is OK.
        refresh(PackageRefreshResult.Revoked)
        assertEquals(2, terminal)
        // None of the failing results put a package in pending.
        assertNull(pending.value)
    }
}
