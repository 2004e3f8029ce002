/*
 * UI tests that use technician mode and the debug overlay through taps, long presses and key
 * events, the way a person at a 1280×720 landscape screen would. Each test pairs and plays first,
 * so the overlays open over running playback. Results are checked on screen through the shows
 * helper, in the request counts the DeviceServerStandIn records, and in stored settings read from
 * DebugFlags and SharedPrefsTokenStorage. The debug test relies on the order of its steps: the
 * event queue is flooded while the server refuses events, and it is uploaded only after refusal is
 * switched off.
 */
package com.evvirix.adnavplayer

import android.os.SystemClock
import android.view.KeyEvent
import com.evvirix.adnavplayer.data.storage.SharedPrefsTokenStorage
import com.evvirix.adnavplayer.debug.DebugFlags
import com.evvirix.adnavplayer.stubs.pressKey
import com.evvirix.adnavplayer.stubs.touch
import com.evvirix.adnavplayer.technician.TechnicianMode
import com.evvirix.adnavplayer.technician.TechnicianTimeout
import com.evvirix.adnavplayer.ui.EVENT_QUEUE_CAP
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Technician mode, the debug overlay, diagnostics and the settings panel, used as a person at the screen would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class TechnicianDebugFlowTest {
    private val player = PlayerHarness()
    private val server get() = player.server

    @After
    fun tearDown() = player.close()

    /**
     * Matches by prefix, so labels followed by live values, such as counts or URLs, still match.
     */
    private fun shows(text: String) = player.await("\"$text\"") { player.texts().any { it.startsWith(text) } }

    /**
     * Sends each press to whichever activity is current at that moment.
     */
    private fun keys(code: Int, times: Int = 1) = repeat(times) { pressKey(player.current(), code) }

    @Test
    fun cornerTripleTapListsTheClipsPreviewsOneAndGoesBack() {
        player.pairAndPlay()
        // Three taps at (40, 690), the bottom-left corner of the 1280×720 screen, open the
        // technician window.
        touch(player.current().window.decorView, 40f, 690f, taps = 3)
        shows("Окно техника")
        assertTrue(player.texts().containsAll(listOf("Реклама 1", "Реклама 2")))
        player.tap("Реклама 2")
        shows("Назад")
        // While a clip is previewed the window's title is gone, and only Назад (Back) leads back
        // to the list.
        assertFalse("Окно техника" in player.texts())
        player.tap("Назад")
        shows("Окно техника")
        player.tap("Закрыть")
        // Both the mode flag and the title must be gone before playback counts as resumed.
        player.await("playback again") { !TechnicianMode.isOpen && "Окно техника" !in player.texts() }
    }

    @Test
    fun tripleOkKeyOpensTheWindowBackClosesItAndItClosesByItselfAfterItsTimeout() {
        player.pairAndPlay()
        // Three OK presses are the keyboard route to the same window.
        keys(KeyEvent.KEYCODE_DPAD_CENTER, 3)
        shows("Окно техника")
        keys(KeyEvent.KEYCODE_BACK)
        player.await("the window closed by Back") { !TechnicianMode.isOpen }
        // Opened as if a second short of its timeout ago: it closes by itself.
        assertTrue(TechnicianMode.open(SystemClock.elapsedRealtime() - TechnicianTimeout.AUTO_CLOSE_MS + 1000))
        shows("Окно техника")
        player.await("the auto-close") { "Окно техника" !in player.texts() }
        // Auto-close also clears the stored opening time, not only the window.
        assertNull(TechnicianMode.openedAtElapsedMs.value)
    }

    @Test
    fun debugButtonsRunTheirJobsAndDiagnosticsTestAndSaveTheUrlAndRefuseAMalformedOne() {
        player.pairAndPlay()
        // A one-second hold at the screen centre (640, 360) opens the debug overlay.
        touch(player.current().window.decorView, 640f, 360f, holdMs = 1000)
        shows("Check Package")
        // Counted before the tap so the assertion after the manual check needs a new
        // /packages/current request, not one from routine polling.
        val checks = server.requests.count { it.endsWith("/packages/current") }
        player.tap("Check Package")
        shows("package: ")
        player.await("the manual check") { player.texts().any { it.endsWith("(manual)") } }
        assertTrue(server.requests.count { it.endsWith("/packages/current") } > checks)
        for ((button, endpoint) in listOf(
            "Send Heartbeat" to "/heartbeat", "Fetch Commands" to "/commands/next", "Check for update" to "/app/latest",
        )) {
            val before = server.requests.count { it.endsWith(endpoint) }
            player.tap(button)
            // Each button must add at least one request to its endpoint within five seconds,
            // measured against the count taken just before the tap.
            player.await("$endpoint after $button", seconds = 5) { server.requests.count { it.endsWith(endpoint) } > before }
        }
        // The flood fills the queue to its cap while the stand-in refuses events; the upload then empties it.
        server.refuseEvents = true
        player.tap("Flood queue (test)")
        // The label is expected to show EVENT_QUEUE_CAP pending, so the flood has filled the queue
        // exactly to its cap.
        player.await("the queue at its cap") { player.texts().any { "(pending $EVENT_QUEUE_CAP," in it } }
        player.tap("Diagnostics")
        for (section in listOf("Session", "Applied package", "Playback events queue", "Runtime")) shows(section)
        shows("pending: $EVENT_QUEUE_CAP (cap $EVENT_QUEUE_CAP)")
        shows("screen_id: screen-standin-1")
        player.tap("API settings")
        player.tap("Test connection")
        // The connection test reports HTTP 200 from api/v1/health under the server's base URL.
        shows("Reachable ✓ — HTTP 200 at ${server.baseUrl}api/v1/health")
        player.tap("Save + apply")
        shows("Saved + applied: ${server.baseUrl}")
        // Saving stores the URL, and DebugFlags returns it for the app.
        assertEquals(server.baseUrl, DebugFlags.apiBaseUrl(player.app))
        player.tap("Backend base URL")
        keys(KeyEvent.KEYCODE_MOVE_END)
        // From the end of the field, forty deletions followed by x leave a value that fails
        // validation.
        keys(KeyEvent.KEYCODE_DEL, 40)
        keys(KeyEvent.KEYCODE_X)
        player.tap("Save + apply")
        shows("Invalid URL — not saved")
        // The refused value leaves the earlier saved URL in place.
        assertEquals(server.baseUrl, DebugFlags.apiBaseUrl(player.app))
        player.tap("Close")
        player.tap("Back")
        shows("Check Package")
        // Refusal is switched off only now, so the events flooded earlier are still queued for
        // Upload Events.
        server.refuseEvents = false
        player.tap("Upload Events")
        // At least EVENT_QUEUE_CAP events arriving shows that the whole flooded queue was sent.
        player.await("the flooded events uploaded") { server.events.size >= EVENT_QUEUE_CAP }
        player.tap("Back")
        player.await("the overlay gone") { "Check Package" !in player.texts() }
    }

    @Test
    fun settingsPanelTogglesAndClearsTheSessionAndTheNextStartFollowsThem() {
        player.pairAndPlay()
        touch(player.current().window.decorView, 640f, 360f, holdMs = 1000)
        player.tap("Diagnostics")
        player.tap("API settings")
        // Each toggle button's label names its current value, so tapping "Flow: AUTO" should
        // relabel it to MANUAL.
        player.tap("Flow: AUTO")
        shows("Flow: MANUAL")
        player.tap("Surface: TextureView")
        shows("Surface: SurfaceView")
        // Both toggles are persisted in DebugFlags, not only shown.
        assertTrue(DebugFlags.isManualFlowEnabled(player.app) && DebugFlags.useSurfaceView(player.app))
        player.tap("Clear session")
        shows("Session cleared")
        assertNull(SharedPrefsTokenStorage(player.app).load())
        // "Restart runtime" recreates the activity, which Robolectric cannot do from app code; a
        // restart reads the same settings at start: the manual pairing steps, with no session.
        player.finish()
        player.launch()
        // The manual flow's waiting text shows that the next start read both the manual flag and
        // the missing session.
        shows("Waiting for operator to confirm")
    }
}
