package com.evvirix.adnavplayer

import com.evvirix.adnavplayer.data.CommandAckRequest
import com.evvirix.adnavplayer.data.DeviceCommandTypes
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackageStorage
import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import com.evvirix.adnavplayer.stubs.HostInstallerSession
import com.evvirix.adnavplayer.update.AppUpdateState
import com.evvirix.adnavplayer.update.AppUpdater
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Remote commands and the self-update, from MainActivity's playback against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [HostInstallerSession::class])
class RemoteCommandsFlowTest {
    private val player = PlayerHarness()
    private val server get() = player.server

    @After
    fun tearDown() = player.close()

    @Test
    fun queuedCommandsAreRunAndAcknowledged() {
        player.pairAndPlay()
        // Both changes are made while playing, so only the commands below can make the app pick
        // them up.
        server.setConfig(server.configJson().apply { addProperty("timezone", "Asia/Tokyo") })
        server.setPackage(server.packageJson()!!.apply { addProperty("version_no", 2) })
        val reload = server.queueCommand(DeviceCommandTypes.CONFIG_RELOAD)
        val sync = server.queueCommand(DeviceCommandTypes.PACKAGE_SYNC)
        val screenshot = server.queueCommand(DeviceCommandTypes.SCREENSHOT)
        // A type the app does not know, expected to be acked as unsupported.
        val unknown = server.queueCommand("reboot")
        // Each of the four commands, known or not, gets an ack, keyed by command id.
        player.await("the four acks") { server.commandAcks.size == 4 }
        player.await("the reloaded config") { DeviceSettingsStore.get(player.app).config.value?.timezone == "Asia/Tokyo" }
        assertEquals(CommandAckRequest.DONE, server.commandAcks[reload]?.get("status")?.asString)
        // The sync stores version 2 while playback stays on version 1, as the message records.
        assertEquals("applied v2 (playing v1) (cmd sync)", server.commandAcks[sync]?.get("message")?.asString)
        assertEquals(2, AppliedPackageStorage(player.app).load()?.versionNo)
        assertEquals(CommandAckRequest.DONE, server.commandAcks[screenshot]?.get("status")?.asString)
        // The single uploaded screenshot carries the id of the command that asked for it.
        assertEquals(screenshot, server.screenshots.single()["command_id"].asString)
        assertEquals(CommandAckRequest.UNSUPPORTED, server.commandAcks[unknown]?.get("status")?.asString)
    }

    @Test
    fun aNewerReleaseIsDownloadedVerifiedAndInstalledThenTheAppIsRelaunched() {
        // committed is static in the shadow, so entries from earlier tests are cleared first.
        HostInstallerSession.committed.clear()
        val updates = File(player.app.cacheDir, "updates").apply { mkdirs() }
        // A leftover APK in the update folder, which the checks below expect to be gone.
        File(updates, "update-30.apk").writeText("old")
        // The version code is one above the running build, so the release counts as newer. Its
        // 300,000 bytes cycle through all byte values.
        server.publishRelease(BuildConfig.VERSION_CODE + 1, ByteArray(300_000) { it.toByte() })
        player.pairAndPlay()
        player.await("the committed install session") { HostInstallerSession.committed.isNotEmpty() }
        player.await("the installed state") {
            AppUpdater.get(player.app).state.value == AppUpdateState.Installing(BuildConfig.VERSION_CODE + 1)
        }
        // Only the new release's file remains after the install.
        assertEquals(listOf("update-${BuildConfig.VERSION_CODE + 1}.apk"), updates.list()?.toList())
        player.await("MainActivity relaunched after the package is replaced") {
            // Drains the started activities until MainActivity is among them.
            generateSequence { shadowOf(player.app).nextStartedActivity }
                .any { it.component?.className == MainActivity::class.java.name }
        }
    }
}
