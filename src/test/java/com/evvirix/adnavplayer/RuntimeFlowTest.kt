/*
 * End-to-end tests that launch the player through PlayerHarness and drive it against a
 * DeviceServerStandIn, then check both what the server recorded (requests, registrations, acks,
 * heartbeats) and what the app stored on the device. Each test gets its own harness from the field
 * initializer, and tearDown closes it. Tests that cover a restart call finish() and then launch()
 * on the same harness. Between those calls they change the server's package, revoke the device or
 * replace the server, so the next start has to react to the new state. Waits go through
 * player.await with a label that names the expected outcome.
 */
package com.evvirix.adnavplayer

import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackageStorage
import com.evvirix.adnavplayer.data.storage.SharedPrefsTokenStorage
import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import com.evvirix.adnavplayer.runtime.NowPlaying
import com.evvirix.adnavplayer.runtime.OwnerLogoStore
import com.evvirix.adnavplayer.stubs.DeviceServerStandIn
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The automatic flow, end to end: MainActivity -> RuntimeHost -> DeviceRuntimeController against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class RuntimeFlowTest {
    private val player = PlayerHarness()
    /**
     * A getter, so every use reads player.server afresh instead of keeping a copy made at
     * construction.
     */
    private val server get() = player.server

    @After
    fun tearDown() = player.close()

    @Test
    fun pairingShowsTheCodeAndStoresTheSessionOnApproval() {
        player.launch()
        player.await("the waiting screen") { "Waiting for activation" in player.texts() }
        player.approveShownCode()
        player.await("the stored session") { SharedPrefsTokenStorage(player.app).load() != null }
        // The count has to reach two, so activation is expected to be requested repeatedly while
        // the code waits for approval, not just once.
        assertTrue(server.requests.count { it.endsWith("/activate") } >= 2)
    }

    @Test
    fun approvedDeviceFetchesConfigAndOwnerLogo() {
        player.pairAndPlay()
        assertEquals("Europe/Berlin", DeviceSettingsStore.get(player.app).config.value?.timezone)
        player.await("the owner logo") { OwnerLogoStore.path.value != null }
    }

    @Test
    fun packageIsDownloadedAppliedAckedAndPlayedInOrder() {
        player.pairAndPlay()
        // pairAndPlay returns with the first item, cv-red, already current; the second item,
        // cv-blue, is only awaited, because the rotation reaches it later.
        assertEquals("cv-red", NowPlaying.current?.get("content_version_id"))
        player.await("the second item") { NowPlaying.current?.get("content_version_id") == "cv-blue" }
        val applied = AppliedPackageStorage(player.app).load()
        // The applied package keeps its assets in playlist order: red, then blue.
        assertEquals(listOf("cv-red", "cv-blue"), applied?.assets?.map { it.contentVersionId })
        player.await("the delivery ack") { server.acks.isNotEmpty() }
    }

    /** The package poll waits 30 s of real time (its delay does not follow the looper's clock). */
    @Test
    fun afterARestartTheChangedPackageIsFetchedAndSwappedIn() {
        player.pairAndPlay()
        player.finish()
        // Taken from the server while the app is stopped and set back with version_no 2 and a new
        // playlist_item_id on the second item, so the relaunch finds a changed package.
        server.setPackage(server.packageJson()!!.apply {
            addProperty("version_no", 2)
            getAsJsonArray("items")[1].asJsonObject.addProperty("playlist_item_id", "pli-new")
        })
        player.launch()
        player.await("the new package's item playing") { NowPlaying.current?.get("playlist_item_id") == "pli-new" }
        assertEquals(2, AppliedPackageStorage(player.app).load()?.versionNo)
    }

    @Test
    fun withoutServerTheActivationNoticeShowsAndPairingIsRetried() {
        // The port is read before the stop so a replacement server can listen at the same address
        // the app keeps retrying.
        val port = server.port
        server.stop()
        player.launch()
        player.await("the activation notice") { "Device needs activation" in player.texts() }
        player.await("the status badge's server error") { player.texts().any { it.startsWith("Нет связи с сервером") } }
        // The replacement server is stopped in the finally block even if the wait times out.
        val again = DeviceServerStandIn(port)
        try {
            player.await("a retried announce") { again.pendingPairingCodes().isNotEmpty() }
        } finally {
            again.stop()
        }
    }

    @Test
    fun revokedDeviceShowsTheNoticeAndANewCode() {
        player.pairAndPlay()
        // The first code is kept so the later wait accepts only a different code, one that is both
        // pending on the server and shown on screen.
        val firstCode = server.registrations.first().pairingCode
        player.finish()
        server.revoke()
        player.launch()
        player.await("the revoked notice") { "Device needs activation" in player.texts() }
        player.await("a new pairing code") {
            server.pendingPairingCodes().any { it != firstCode && it in player.texts() }
        }
        // Revocation is expected to remove the stored session as well as show the notice.
        assertEquals(null, SharedPrefsTokenStorage(player.app).load())
    }

    @Test
    fun noContentShowsTheFallbackAndSendsIdleHeartbeats() {
        // With no package on the server, approval leaves nothing to play.
        server.clearPackage()
        player.launch()
        player.approveShownCode()
        player.await("the fallback screen") { "Waiting for content" in player.texts() }
        player.await("an idle heartbeat") { server.heartbeats.any { it["mode"]?.asString == "idle" } }
    }

    @Test
    fun twoScreenLayoutGivesTheExtraScreenItsOwnPackage() {
        // Two 960×540 segments side by side, with the second at x 960 belonging to screen-extra,
        // so the device has to fetch a package for a screen other than its own.
        server.setConfig(server.configJson().apply {
            add("output_layout", JsonParser.parseString(
                """{"segments": [
                    {"screen_id": "screen-standin-1", "src_w": 960, "src_h": 540, "dst_x": 0, "dst_y": 0},
                    {"screen_id": "screen-extra", "src_w": 960, "src_h": 540, "dst_x": 960, "dst_y": 0}]}""",
            ))
        })
        player.pairAndPlay()
        player.await("the extra screen's package") {
            // AppliedPackageStorage is opened with a screen id here, so the extra screen's package
            // is stored separately from the main one.
            AppliedPackageStorage(player.app, "screen-extra").load()?.screenId == "screen-extra"
        }
    }
}
