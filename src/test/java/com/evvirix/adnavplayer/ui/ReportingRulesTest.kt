/*
 * Tests playback reporting against the device server reached through PlayerHarness. PlaybackScreen
 * must queue one PlaybackEventEntity per item, with its outcome. floodPlaybackEvents must keep the
 * queue at its cap and record the gap. performUpload must settle accepted, rejected and refused
 * events and handle 401 through the session callbacks. ProofShotCounters and FrameQuality decide
 * proof shots. uploadManualScreenshot must send the command id. The count state holders are shared
 * by the flood and upload calls, which write into them. tearDown closes the harness and the
 * database so each test starts fresh.
 */
package com.evvirix.adnavplayer.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import com.evvirix.adnavplayer.PlayerHarness
import com.evvirix.adnavplayer.capture.FrameQuality
import com.evvirix.adnavplayer.capture.ProofCapturePolicy
import com.evvirix.adnavplayer.capture.ProofShotCounters
import com.evvirix.adnavplayer.capture.isoUtcMs
import com.evvirix.adnavplayer.data.AnnounceRequest
import com.evvirix.adnavplayer.data.ActivateRequest
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.QueueGapStore
import com.evvirix.adnavplayer.data.ScreenshotUploadRequest
import com.evvirix.adnavplayer.data.db.AdNavDatabase
import com.evvirix.adnavplayer.data.db.PlaybackEventEntity
import com.evvirix.adnavplayer.playback.PlaybackItem
import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Playback events as PlaybackScreen queues them, the manual screenshot's upload, and the rules the
 * reporting jobs rest on: the queue cap, how an upload settles, the proof-shot decision.
 */
@RunWith(RobolectricTestRunner::class)
class ReportingRulesTest {
    // Fresh app singletons and Compose dispatcher, and the stand-in, as the flow tests have them.
    private val harness = PlayerHarness()
    private val server = harness.server
    private val app = harness.app
    private val dao = AdNavDatabase.get(app).playbackEventDao()
    /**
     * total, pending and uploaded are written by floodPlaybackEvents and performUpload; the tests
     * read them after each call.
     */
    private val total = mutableIntStateOf(0)
    private val pending = mutableIntStateOf(0)
    private val uploaded = mutableIntStateOf(0)

    @After
    fun tearDown() {
        harness.close()
        // Closes the database instance that AdNavDatabase.get returned, so the next test's get
        // opens a new one.
        AdNavDatabase.get(app).close()
    }

    @Test
    fun eachItemPlayedIsQueuedWithItsOutcome() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val items = listOf("red", "missing", "blue").mapIndexed { i, name ->
            val file = File(activity.filesDir, "$name.mp4")
            javaClass.getResourceAsStream("/playback/$name.mp4")?.use { input -> file.outputStream().use { input.copyTo(it) } }
            // Each item carries its own playlist item and booking id, which end up in the queued
            // event.
            PlaybackItem(name, file.path, file.length(), "item-$name", "booking-$name", i)
        }
        activity.setContent {
            PlaybackScreen(items, { "token" }, { AuthOutcome.OK }, {}, "pub-1", "screen-1", 1, null, null)
        }
        var events = emptyList<PlaybackEventEntity>()
        // At most 400 rounds of 50 ms looper time, polling the DAO for up to 10 pending events
        // until three exist.
        for (step in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
            events = runBlocking { dao.getPendingEvents(10) }
            if (events.size >= 3) break
        }
        // The absent file gives outcome error with reason asset_missing; played clips complete
        // with no reason.
        assertEquals(
            listOf("red completed null", "missing error asset_missing", "blue completed null"),
            events.take(3).map { "${it.contentVersionId} ${it.outcome} ${it.errorReason}" },
        )
        // Only the clips that really played have a duration.
        assertEquals(listOf(true, false, true), events.take(3).map { (it.actualDurationMs ?: 0) > 0 })
        // The idempotency key joins the screen id, the playlist item id and the start time in ms.
        assertEquals("screen-1:item-red:${events[0].startedAtMs}", events[0].idempotencyKey)
        // Stops the player and the reporting loops.
        controller.pause().stop().destroy()
    }

    @Test
    fun queueKeepsItsCapDroppingTheOldestAndCountingTheGap() = runBlocking {
        // Floods the queue past its cap with the shared counters and a fresh QueueGapStore.
        floodPlaybackEvents(dao, QueueGapStore(app), total, pending, uploaded)
        assertEquals(EVENT_QUEUE_CAP, pending.intValue)
        assertEquals(EVENT_QUEUE_CAP, total.intValue)
        // getPendingEvents(1) returns the oldest pending event; its key ending in -100, with one
        // gap of 100 dropped, shows the loss came from the oldest end.
        assertTrue(dao.getPendingEvents(1).single().idempotencyKey.endsWith("-100"))
        val gaps = QueueGapStore(app).stats()
        assertEquals(1 to 100, gaps.gapCount to gaps.totalDropped)
    }

    @Test
    fun uploadMarksAcceptedAndRejectedEventsAndLeavesThemPendingWhileRefused() = runBlocking {
        val token = session()
        // Event b has a blank publication_id, which the server rejects with 422 for the whole
        // batch.
        dao.insertEvents(listOf(event("a", "pub-1"), event("b", ""), event("c", "pub-1")))
        // While set, the server answers events with 503 and stores nothing.
        server.refuseEvents = true
        val refused = performUpload(dao, { token }, total, pending, uploaded, { AuthOutcome.OK }, {})
        assertEquals("stopped on HTTP 503 (uploaded 0, rejected 0)", refused)
        // A refused upload leaves all three events pending.
        assertEquals(3, pending.intValue)

        server.refuseEvents = false
        // The event without a publication is malformed: its batch is split until it stands alone.
        assertEquals("uploaded 2, rejected 1", performUpload(dao, { token }, total, pending, uploaded, { AuthOutcome.OK }, {}))
        // The rejected event no longer counts as pending, so pending drops to 0 while uploaded is
        // 2.
        assertEquals(listOf(0, 2), listOf(pending.intValue, uploaded.intValue))
        assertEquals(listOf("a", "c"), server.events.map { it["idempotency_key"].asString })
    }

    @Test
    fun unauthorizedUploadRefreshesTheSessionOnceAndEndsItWhenTheRefreshIsTerminal() = runBlocking {
        val token = session()
        dao.insertEvent(event("a", "pub-1"))
        var current = "stale"
        // The stale token gets 401; the refresh callback swaps in the real token and the single
        // retry uploads the event.
        val retried = performUpload(dao, { current }, total, pending, uploaded, { current = token; AuthOutcome.OK }, {})
        assertEquals("uploaded 1, rejected 0", retried)

        dao.insertEvent(event("b", "pub-1"))
        var ended = false
        // The refresh reports TERMINAL, so the upload stops on the 401, calls the ending callback
        // and leaves b pending.
        val terminal = performUpload(dao, { "stale" }, total, pending, uploaded, { AuthOutcome.TERMINAL }, { ended = true })
        assertEquals("stopped on HTTP 401 (uploaded 0, rejected 0)", terminal)
        assertTrue(ended)
        assertEquals(1, pending.intValue)
    }

    @Test
    fun proofShotIsReservedWithinTheRuleOnly() {
        // Rule: at most 2 shots per booking a day, at least 30 minutes apart, between 08:00 and
        // 20:00; booking b-req has the pending request r1.
        val rule = ProofCapturePolicy.parse(JsonParser.parseString(
            """{"enabled": true, "per_booking_per_day": 2, "min_interval_minutes": 30,
                "hours": {"from": "08:00", "to": "20:00"}, "requests": {"b-req": "r1"}}""",
        ))!!
        val settings = DeviceSettingsStore.get(app)
        // 12:00 and 23:00 in the extra screen's zone.
        val noon = ExtraScreenRole("s", "UTC") to 12 * 3_600_000L
        val night = ExtraScreenRole("s", "UTC") to 23 * 3_600_000L
        assertEquals(720, proofMinuteOfDay(noon.first, settings, noon.second))
        val counters = ProofShotCounters.get(app)
        // tryReserve returns a reservation or null; the counters persist, so each call sees the
        // earlier ones.
        fun reserve(booking: String, at: Pair<ExtraScreenRole, Long>, isAd: Boolean = true) =
            counters.tryReserve(rule, isAd, booking, at.second, proofMinuteOfDay(at.first, settings, at.second))

        assertNull("a filler", reserve("b1", noon, isAd = false))
        assertNull("outside the hours", reserve("b1", night))
        assertNotNull(reserve("b1", noon))
        // A second shot at the same instant is refused by the spacing that the inline message
        // describes.
        assertNull("too soon: 2 a day spread over 12 hours", reserve("b1", noon))
        // An owner's request is shot at once, outside the hours too, until it is fulfilled.
        assertEquals("r1", reserve("b-req", night)?.request)
        markProofRequestFulfilled(counters, "b-req", "r1")
        // Once r1 is fulfilled, b-req falls back to the hours rule and 23:00 is refused.
        assertNull(reserve("b-req", night))
    }

    @Test
    fun bestFrameSkipsBlackFramesAndTheBookingsLastOne() {
        // An all-zero frame; stripes are 8-pixel columns alternating white and dark grey, and bars
        // split into two flat colours at row 32.
        val black = IntArray(64 * 64)
        val stripes = IntArray(64 * 64) { if ((it % 64) / 8 % 2 == 0) 0xFFFFFFFF.toInt() else 0xFF202020.toInt() }
        val bars = IntArray(64 * 64) { if (it / 64 < 32) 0xFFE08020.toInt() else 0xFF102050.toInt() }
        // An all-black frame evaluates to null and cannot be chosen.
        assertNull(FrameQuality.evaluate(black, 64, 64))
        val candidates = listOf(black, stripes, bars).map { FrameQuality.evaluate(it, 64, 64) }
        val sharpest = FrameQuality.choose(candidates, null)!!
        // The stripes, with the most edges, win at index 1.
        assertEquals(1, sharpest)
        // The sharpest frame repeats the last shot: the other one goes.
        assertEquals(2, FrameQuality.choose(candidates, candidates[sharpest]!!.hash))
        // With no usable frame at all, choose returns null.
        assertNull(FrameQuality.choose(listOf(null, null), null))
    }

    @Test
    fun manualScreenshotGoesUpWithItsCommandAfterASessionRefresh() = runBlocking {
        val token = session()
        var current = "stale"
        // A three-byte image, so it decodes to a non-empty array as the server requires.
        val image = Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3))
        val request = ScreenshotUploadRequest(image, "manual", isoUtcMs(0), 1, 1, commandId = "cmd-1")
        // The stale token's 401 triggers the refresh callback, and the retry gets the server's
        // 201.
        assertEquals(201, uploadManualScreenshot(request, { current }, { current = token; AuthOutcome.OK }, {}))
        assertEquals("cmd-1", server.screenshots.single()["command_id"].asString)
    }

    /**
     * Builds a pending event; createdAtMs comes from the key's hash, so keys differ in it, and
     * publicationId may be blank to make a malformed event.
     */
    private fun event(key: String, publicationId: String) = PlaybackEventEntity(
        eventId = "id-$key", idempotencyKey = key, publicationId = publicationId, playlistItemId = "pli-1",
        screenId = "screen-1", contentVersionId = "cv-red", bookingId = null, startedAtMs = 1_000L,
        endedAtMs = 3_000L, actualDurationMs = 2_000L, outcome = "completed", uploadStatus = "pending",
        createdAtMs = key.hashCode().toLong(), uploadedAtMs = null,
    )

    /** A device session on the stand-in, paired through the app's own API client. */
    private suspend fun session(): String {
        ApiClient.setBaseUrl(server.baseUrl)
        // Pairs through the app's own API; activate answers 204 until the code is approved, so
        // approve must come first.
        val announced = ApiClient.deviceApi.announce(AnnounceRequest(osVersion = "15", playerVersion = "test"))
        server.approve(announced.pairingCode)
        return ApiClient.deviceApi.activate(ActivateRequest(announced.registrationId, announced.pairingCode)).body()!!.accessToken
    }
}
