package com.evvirix.adnavplayer

import android.app.Application
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import com.evvirix.adnavplayer.capture.ProofShotCounters
import com.evvirix.adnavplayer.capture.ProofShotQueue
import com.evvirix.adnavplayer.data.db.AdNavDatabase
import com.evvirix.adnavplayer.debug.DebugFlags
import com.evvirix.adnavplayer.runtime.DeliveryAcker
import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import com.evvirix.adnavplayer.runtime.FeedRepository
import com.evvirix.adnavplayer.runtime.NowPlaying
import com.evvirix.adnavplayer.runtime.ScreenStatusTracker
import com.evvirix.adnavplayer.stubs.DeviceServerStandIn
import com.evvirix.adnavplayer.stubs.HostDecoders
import com.evvirix.adnavplayer.stubs.HostDevice
import com.evvirix.adnavplayer.stubs.screenTexts
import com.evvirix.adnavplayer.stubs.tapText
import com.evvirix.adnavplayer.update.AppUpdater
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/**
 * Runs MainActivity against the device-server stand-in the way the start command does: the base URL
 * is saved as the settings panel saves it, and the main looper is driven ahead of real time so that the
 * app's delays pass quickly while the network runs for real.
 */
class PlayerHarness(val server: DeviceServerStandIn = DeviceServerStandIn()) {
    val app: Application = RuntimeEnvironment.getApplication()
    private var activity: ActivityController<MainActivity>? = null
    /** MainActivity installs crash recovery process-wide; the test JVM gets its own handler back. */
    private val uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler()

    init {
        // Compose's AndroidUiDispatcher keeps the Choreographer of the first test, whose clock
        // Robolectric has since reset: hand it this test's one.
        val dispatcher: AndroidUiDispatcher = ReflectionHelpers.getField(AndroidUiDispatcher.Main, "element")
        ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
        // A dispatch an earlier test had scheduled died with that test's looper queue: left
        // marked as scheduled, the dispatcher would run nothing more. Schedule it again.
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
        // The app's process-wide singletons outlive Robolectric's per-test reset of the app and
        // its preferences: start each test with fresh ones, as a new process would.
        listOf(DeliveryAcker::class.java, DeviceSettingsStore::class.java, AppUpdater::class.java, FeedRepository::class.java).forEach {
            ReflectionHelpers.setStaticField(it, "instance", null)
        }
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FeedRepository::class.java, "perScreen").clear()
        listOf(ProofShotCounters::class.java, ProofShotQueue::class.java).forEach {
            ReflectionHelpers.setStaticField(it, "instance", null)
        }
        ReflectionHelpers.setStaticField(AdNavDatabase::class.java, "INSTANCE", null)
        NowPlaying.clear()
        ScreenStatusTracker.lastOkMs = 0L
        ScreenStatusTracker.lastFailMs = 0L
        HostDecoders.install()
        HostDevice.prepare(app)
        DebugFlags.setApiBaseUrl(app, server.baseUrl)
    }

    fun launch(): PlayerHarness = apply {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Ends the activity, as a restart of the app would. */
    fun finish() {
        activity?.pause()?.stop()?.destroy()
        activity = null
        step()
    }

    /** Another app comes to the front: MainActivity is paused. */
    fun pause() {
        activity?.pause()
        step()
    }

    fun resume() {
        activity?.resume()
        step()
    }

    fun texts(): List<String> = activity?.get()?.window?.decorView?.let(::screenTexts).orEmpty()

    /** The running activity, for a test that acts on it as a user's finger or remote would. */
    fun current(): MainActivity = activity!!.get()

    /** Taps [label] as a user would, once it is on screen (as the start runner's start.tap does). */
    fun tap(label: String) {
        await("\"$label\" to tap") { activity?.get()?.window?.decorView?.let { tapText(it, label) } == true }
        step()
    }

    /** Drives the main looper until [done] holds; fails with the screen's texts after [seconds] of real time. */
    fun await(what: String, seconds: Long = 40, done: () -> Boolean) {
        val end = Instant.now().plusSeconds(seconds)
        while (!done()) {
            if (Instant.now().isAfter(end)) fail("timed out waiting for $what; screen: ${texts()}")
            step()
        }
    }

    /** Launches MainActivity, approves the code it shows and waits until the package plays. */
    fun pairAndPlay() {
        launch()
        approveShownCode()
        await("playback of the stand-in's package") { NowPlaying.current != null }
    }

    /** Waits for the pairing code on screen and approves it as the operator. */
    fun approveShownCode(): String {
        var code = ""
        await("a pairing code on screen") {
            code = server.pendingPairingCodes().lastOrNull() ?: ""
            code.isNotEmpty() && code in texts()
        }
        server.approve(code)
        return code
    }

    fun close() {
        finish()
        server.stop()
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler)
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        // As a frame (and the start runner's screen reading) would, lay out what was composed.
        texts()
        Thread.sleep(15)
    }
}
