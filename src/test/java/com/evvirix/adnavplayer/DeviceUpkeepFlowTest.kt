/*
 * Drives MainActivity through PlayerHarness as the system would and checks three upkeep paths.
 * First, the default uncaught-exception handler writes crash.log and schedules an AlarmManager
 * restart whose delay grows with each repeat. Second, KeepAliveService starts the activity again
 * once the player has stayed hidden past WatchdogPolicy.HIDDEN_LIMIT_MS, unless an update is
 * waiting for the user. Third, the corner autostart label follows whether overlays may be drawn.
 */
package com.evvirix.adnavplayer

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.evvirix.adnavplayer.runtime.AppVisibility
import com.evvirix.adnavplayer.update.AppUpdater
import com.evvirix.adnavplayer.watchdog.AutostartSetup
import com.evvirix.adnavplayer.watchdog.KeepAliveService
import com.evvirix.adnavplayer.watchdog.WatchdogPolicy
import java.io.File
import java.security.Permission
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

/** Crash recovery, the keep-alive watchdog and the autostart notice, as the system drives MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class DeviceUpkeepFlowTest {
    /**
     * A new harness per test resets the app's singletons. Closing it in tearDown also gives the
     * JVM back the uncaught-exception handler that MainActivity replaced.
     */
    private val player = PlayerHarness()

    @After
    fun tearDown() = player.close()

    /** The activities started since the last call. */
    private fun startedActivities(): List<Intent> = generateSequence { shadowOf(player.app).nextStartedActivity }.toList()

    @Test
    fun anUncaughtExceptionIsLoggedAndARestartScheduledLaterForARepeat() {
        player.launch()
        // The shadow keeps every alarm set so far, so each crash is judged by the latest trigger
        // time rather than by a count.
        val alarms = shadowOf(player.app.getSystemService(AlarmManager::class.java))
        // The runtime hands an exception that ends the main thread to the default handler. The
        // handler ends the process; here the JVM refuses the exit.
        fun crashAndGetRestartDelay(): Long {
            // This is read before the crash and the looper clock stands still during the call, so
            // trigger time minus this value is the delay the handler chose.
            val now = SystemClock.elapsedRealtime()
            // Every permission check passes except exit, which throws. The permissive
            // checkPermission is also what lets the finally block remove this manager again.
            System.setSecurityManager(object : SecurityManager() {
                override fun checkPermission(perm: Permission) = Unit
                override fun checkExit(status: Int) = throw SecurityException("exit $status")
            })
            try {
                assertThrows(SecurityException::class.java) {
                    // launch() must have installed MainActivity's handler; the !! fails the test
                    // if none is set.
                    Thread.getDefaultUncaughtExceptionHandler()!!
                        .uncaughtException(Looper.getMainLooper().thread, IllegalStateException("boom"))
                }
            } finally {
                System.setSecurityManager(null)
            }
            // With growing delays and a still clock, the latest trigger time belongs to this
            // crash, since earlier alarms stay in the list.
            return alarms.scheduledAlarms.maxOf { it.triggerAtTime } - now
        }
        // The first and second crashes take the first two steps of RESTART_DELAYS_MS, so the
        // handler keeps a repeat count between calls.
        assertEquals(WatchdogPolicy.RESTART_DELAYS_MS[0], crashAndGetRestartDelay())
        assertEquals(WatchdogPolicy.RESTART_DELAYS_MS[1], crashAndGetRestartDelay())
        assertTrue(File(player.app.filesDir, "crash.log").readText().contains("IllegalStateException: boom"))
        // A crash log that cannot be written (a folder in its place) still leaves the restart alarm.
        File(player.app.filesDir, "crash.log").apply { delete(); mkdir() }
        // The third crash still gets the third delay, so the failed write neither stops the alarm
        // nor resets the count.
        assertEquals(WatchdogPolicy.RESTART_DELAYS_MS[2], crashAndGetRestartDelay())
        // The alarm's PendingIntent must relaunch MainActivity itself.
        val restart = shadowOf(alarms.scheduledAlarms.maxBy { it.triggerAtTime }.operation).savedIntent
        assertEquals(MainActivity::class.java.name, restart.component?.className)
    }

    @Test
    fun theKeepAliveServiceBringsBackAHiddenPlayerButNotDuringAnUpdate() {
        player.launch()
        val started = shadowOf(player.app).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component?.className)
        // The intent launch() sent is reused to build and start the service.
        Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1)
        player.pause()
        // As if paused a second longer than the limit.
        AppVisibility.onPaused(System.currentTimeMillis() - WatchdogPolicy.HIDDEN_LIMIT_MS - 1_000)
        // Drains the activities started so far, so the checks below see only the watchdog's
        // starts.
        startedActivities()
        // An update for the next version code waiting on the user must hold the watchdog back,
        // although the player has been hidden too long.
        AppUpdater.get(player.app).onPendingUserAction(BuildConfig.VERSION_CODE + 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertFalse(startedActivities().any { it.component?.className == MainActivity::class.java.name })
        // A cancelled install ends the wait, so the next checks may bring the player back.
        AppUpdater.get(player.app).onInstallFailed("aborted (user cancelled)")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        val back = startedActivities().single { it.component?.className == MainActivity::class.java.name }
        // REORDER_TO_FRONT brings the existing MainActivity forward instead of stacking a new one.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }

    @Test
    fun theAutostartNoticeShowsInTheCornerAfterResume() {
        // A fresh process: no self-grant tried, nothing asked.
        listOf("selfGrantTried", "asked").forEach { ReflectionHelpers.setStaticField(AutostartSetup::class.java, it, false) }
        // Cleared along with the two flags above.
        ReflectionHelpers.setStaticField(AutostartSetup::class.java, "lastPromptAt", null)
        player.launch()
        // With overlays refused, the failed self-grant ends with the overlay permission screen
        // being opened.
        player.await("the overlay settings prompt after the self-grant fails") {
            startedActivities().any { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }
        }
        player.pause()
        player.resume()
        // The corner label is set again on resume, so while overlays are still refused it shows
        // the no-label.
        player.await("АВТО НЕТ in the corner") { "АВТО НЕТ" in player.texts() }
        // The user allows the overlay in the settings screen and comes back.
        player.pause()
        // From here Settings.canDrawOverlays reports true, as if the user had allowed it.
        ShadowSettings.setCanDrawOverlays(true)
        player.resume()
        player.await("АВТО ДА in the corner") { "АВТО ДА" in player.texts() }
    }
}
