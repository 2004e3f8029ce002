package com.evvirix.adnavplayer

import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackageStorage
import com.evvirix.adnavplayer.data.storage.SharedPrefsTokenStorage
import com.evvirix.adnavplayer.debug.DebugFlags
import com.evvirix.adnavplayer.runtime.NowPlaying
import com.evvirix.adnavplayer.stubs.DeviceServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The manual flow (PairingScreen), its buttons pressed as a user would: MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class ManualFlowTest {
    private val player = PlayerHarness()
    private val server get() = player.server
    private var serverAgain: DeviceServerStandIn? = null

    /**
     * Set before each test, so the very first launch opens the manual flow.
     */
    @Before
    fun manualFlowOn() = DebugFlags.setManualFlow(player.app, true)

    @After
    fun tearDown() {
        player.close()
        serverAgain?.stop()
    }

    /**
     * Only an exact match with one of the screen's texts counts.
     */
    private fun shows(text: String) = player.await("\"$text\"") { text in player.texts() }

    /** Announce, code, operator approval, config, package, resolve, download. */
    private fun pairAndDownload() {
        player.launch()
        player.approveShownCode()
        shows("Device Ready")
        shows("screen_id: screen-standin-1")
        player.tap("Continue")
        shows("Package Ready")
        shows("content_version_id: cv-blue")
        player.tap("Resolve Assets")
        shows("Assets Resolved")
        player.tap("Download Assets")
        shows("Assets Downloaded")
        // One success status each for resolving and for downloading.
        assertEquals(2, player.texts().count { it == "status: success" })
    }

    private fun relaunch() {
        player.finish()
        // NowPlaying is process-wide and survives finish(); clearing it means any value seen after
        // launch comes from the new activity.
        NowPlaying.clear()
        player.launch()
    }

    @Test
    fun pairingStepsLeadToTheDownloadedAssetsPlaying() {
        pairAndDownload()
        player.tap("Play Downloaded Assets")
        // cv-red plays first and cv-blue after it, in package order.
        player.await("the first item playing") { NowPlaying.current?.get("content_version_id") == "cv-red" }
        player.await("the second item playing") { NowPlaying.current?.get("content_version_id") == "cv-blue" }
    }

    @Test
    fun appliedPackagePlaysAndAfterARestartTheTokenIsRefreshedAndItPlaysAgain() {
        pairAndDownload()
        player.tap("Apply Package")
        shows("Package Applied")
        player.tap("Play Now")
        player.await("the applied package playing") { NowPlaying.current != null }
        // The stored package keeps the assets in that same order.
        assertEquals(listOf("cv-red", "cv-blue"), AppliedPackageStorage(player.app).load()?.assets?.map { it.contentVersionId })
        relaunch()
        player.await("the saved package playing") { NowPlaying.current != null }
        assertTrue(server.requests.any { it.endsWith("/auth/refresh") })
    }

    @Test
    fun droppedAppliedPackageIsNotPlayedAfterARestart() {
        pairAndDownload()
        player.tap("Apply Package")
        player.tap("Drop Applied Package")
        // Dropping removes the stored package at once, before any restart.
        assertEquals(null, AppliedPackageStorage(player.app).load())
        relaunch()
        // The saved token still leads to the saved-session screen, but nothing plays on its own.
        shows("Saved session found")
        assertEquals(null, NowPlaying.current)
    }

    @Test
    fun withoutAPackageRetryFetchesAgainAndPairAgainAnnounces() {
        // Kept so the package can be served again before the first Retry.
        val pkg = server.packageJson()!!
        server.clearPackage()
        player.launch()
        player.approveShownCode()
        player.tap("Continue")
        shows("No active package")
        server.setPackage(pkg)
        player.tap("Retry")
        shows("Package Ready")
        // Cleared again, so the Retry before Pair Again finds no package.
        server.clearPackage()
        player.tap("Retry")
        player.tap("Pair Again")
        // A second registration means Pair Again announced anew, and its code must be the one
        // shown.
        player.await("a second pairing code") { server.registrations.size == 2 && server.registrations[1].pairingCode in player.texts() }
    }

    @Test
    fun savedSessionRefreshesTheTokenLoadsConfigAndFetchesThePackage() {
        player.launch()
        player.approveShownCode()
        shows("Device Ready")
        relaunch()
        shows("Saved session found")
        player.tap("Refresh Token")
        shows("Token refreshed")
        player.tap("Load Config")
        shows("Device Ready")
        relaunch()
        player.tap("Refresh Token & Load Config")
        shows("Device Ready")
        relaunch()
        player.tap("Fetch Current Package")
        shows("Package Ready")
        // One refresh comes from 'Refresh Token' and one from 'Refresh Token & Load Config';
        // 'Fetch Current Package' adds none.
        assertEquals(2, server.requests.count { it.endsWith("/auth/refresh") })
    }

    @Test
    fun savedSessionPlaysTheLocalAssetsOrPairsAgain() {
        pairAndDownload()
        relaunch()
        // The label counts the two downloaded assets.
        player.tap("Resume Local Playback (2)")
        player.await("the local assets playing") { NowPlaying.current != null }
        relaunch()
        player.tap("Clear Pairing")
        player.await("a second pairing code") { server.registrations.size == 2 && server.registrations[1].pairingCode in player.texts() }
        // Clearing the pairing also removes the stored tokens.
        assertEquals(null, SharedPrefsTokenStorage(player.app).load())
    }

    @Test
    fun aFailedStepShowsItsMessageAndRetryRunsItAgain() {
        // Kept so a new DeviceServerStandIn can listen where the saved base URL points.
        val port = server.port
        server.stop()
        player.launch()
        // With nothing listening, announce fails and its connection error shows on screen.
        player.await("the announce error") { player.texts().any { it.startsWith("Failed to connect") } }
        serverAgain = DeviceServerStandIn(port)
        player.tap("Retry")
        player.await("the pairing code") { serverAgain!!.pendingPairingCodes().any { it in player.texts() } }
    }

    @Test
    fun failedDownloadIsRetriedAndARefusedSessionStartsOver() {
        player.launch()
        player.approveShownCode()
        player.tap("Continue")
        player.tap("Resolve Assets")
        shows("Assets Resolved")
        val port = server.port
        server.stop()
        player.tap("Download Assets")
        // The failure names the first asset, cv-red.
        player.await("the download error") { player.texts().any { it.startsWith("Failed: cv-red") } }
        // Media files need no session: a new stand-in serves them.
        serverAgain = DeviceServerStandIn(port)
        player.tap("Retry")
        shows("Assets Downloaded")
        relaunch()
        // The new stand-in knows no session: the refresh is refused and pairing starts over.
        player.tap("Refresh Token")
        // The refused refresh shows this message along with a Start over button.
        shows("Session expired — please pair again")
        player.tap("Start over")
        player.await("a new pairing code") { serverAgain!!.pendingPairingCodes().any { it in player.texts() } }
    }
}
