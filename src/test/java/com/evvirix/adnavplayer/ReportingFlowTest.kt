package com.evvirix.adnavplayer

import android.os.Looper
import com.evvirix.adnavplayer.data.db.AdNavDatabase
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Playback reporting end to end: MainActivity plays the stand-in's package and reports to it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class ReportingFlowTest {
    private val player = PlayerHarness()
    private val server get() = player.server

    @After
    fun tearDown() = player.close()

    /** Events go up on the upload's 15 s cadence. */
    @Test
    fun playedItemsReachTheServerAsEvents() {
        player.pairAndPlay()
        // Both content versions of the package have at least one event.
        player.await("events of both items") { server.events.map { it["content_version_id"].asString }.toSet().size == 2 }
        val red = server.events.first { it["content_version_id"].asString == "cv-red" }
        assertEquals("completed pub-standin-1 screen-standin-1 booking-1", listOf("outcome", "publication_id", "screen_id", "booking_id").joinToString(" ") { red[it].asString })
        // A played event starts strictly before it ends.
        assertTrue(Instant.parse(red["started_at"].asString) < Instant.parse(red["ended_at"].asString))
        val dao = AdNavDatabase.get(player.app).playbackEventDao()
        // At least the two events checked above must be counted as uploaded in the local database.
        player.await("the sent events marked uploaded") { runBlocking { dao.countUploaded() } >= 2 }
    }

    @Test
    fun heartbeatsWhilePlayingFollowTheIntervalTheServerAnswers() {
        // PlaybackScreen starts at 30 s; the stand-in answers with the config's interval.
        server.setConfig(server.configJson().apply { addProperty("heartbeat_interval_seconds", 2) })
        player.pairAndPlay()
        // Only non-idle beats, sent while playing, count. Three of them within 20 s could not come
        // at the 30 s starting interval, so the 2 s interval took effect.
        player.await("three heartbeats while playing", 20) { server.heartbeats.count { it["mode"].asString != "idle" } >= 3 }
        val last = server.heartbeats.last()
        // The latest beat's diagnostics name the playing publication and the connection state.
        assertEquals("pub-standin-1", last.getAsJsonObject("diagnostics")["publication_id"].asString)
        assertEquals("online", last.getAsJsonObject("diagnostics")["connectivity"].asString)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun adsProofShotIsTakenAndUploadedAsTheRuleSays() {
        // The proof rule's config and a package with a card the rule covers.
        server.setConfig(File(server.dataDir, "config-proof.json"))
        server.setPackage(File(server.dataDir, "package-card.json"))
        player.pairAndPlay()
        // The capture waits in real time: the looper follows it here, as on a device.
        val end = Instant.now().plusSeconds(30)
        // The capture needs real seconds, so each short looper step is matched by a real sleep,
        // for 30 s at most.
        while (server.screenshots.isEmpty() && Instant.now().isBefore(end)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val shot = server.screenshots.firstOrNull() ?: error("no proof shot; screen: ${player.texts()}")
        // A proof shot for the card's booking and content version, captured 960 pixels wide.
        assertEquals("proof booking-card cv-card 960", listOf("kind", "booking_id", "content_version_id", "width").joinToString(" ") { shot[it].asString })
    }
}
