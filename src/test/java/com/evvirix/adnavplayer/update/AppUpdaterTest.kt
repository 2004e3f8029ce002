/*
 * Runs AppUpdater.checkAndInstall against DeviceServerStandIn's app/latest and app/download, with
 * HostInstallerSession shadowing installs and recording commits. The init block resets the
 * updater's static instance and the commit list, pairs a device and saves its session, so each
 * test gets a fresh updater with a stored session. The tests cover no download when the release is
 * not newer, a hash mismatch leaving no file, an update command naming a version, and how
 * InstallResultReceiver turns installer statuses into updater state.
 */
package com.evvirix.adnavplayer.update

import android.content.Intent
import android.content.pm.PackageInstaller
import com.evvirix.adnavplayer.BuildConfig
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.storage.SharedPrefsTokenStorage
import com.evvirix.adnavplayer.runtime.RuntimePipeline
import com.evvirix.adnavplayer.stubs.DeviceServerStandIn
import com.evvirix.adnavplayer.stubs.HostInstallerSession
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** AppUpdater.checkAndInstall against the stand-in's app/latest and app/download. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostInstallerSession::class])
class AppUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = DeviceServerStandIn()
    /**
     * One above the installed version code, so a release published at next is an upgrade.
     */
    private val next = BuildConfig.VERSION_CODE + 1
    /**
     * 100000 bytes of a repeating 0 to 6 pattern; publishRelease announces its real sha256 unless
     * told otherwise.
     */
    private val apk = ByteArray(100_000) { (it % 7).toByte() }
    private val updater: AppUpdater

    init {
        // Clears the static instance, so AppUpdater.get below builds an updater for this test
        // instead of reusing an earlier one.
        ReflectionHelpers.setStaticField(AppUpdater::class.java, "instance", null)
        HostInstallerSession.committed.clear()
        ApiClient.setBaseUrl(server.baseUrl)
        runBlocking {
            val announced = RuntimePipeline.announce("15") as RuntimePipeline.AnnounceOutcome.Success
            server.approve(announced.pairingCode)
            val activated = RuntimePipeline.activateOnce(announced.registrationId, announced.pairingCode)
            // Saves the activated session where the app's token storage keeps it.
            SharedPrefsTokenStorage(app).save((activated as RuntimePipeline.ActivateOutcome.Activated).session)
        }
        updater = AppUpdater.get(app)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * requested is the version an update command names; null means any newer release.
     */
    private fun check(requested: Int? = null) = runBlocking { updater.checkAndInstall("test", requested) }

    @Test
    fun aReleaseNotAboveTheInstalledVersionIsNotDownloaded() {
        server.publishRelease(BuildConfig.VERSION_CODE, apk)
        assertTrue(check() is AppUpdateState.UpToDate)
        // The server's request log shows no download was attempted.
        assertFalse(server.requests.any { it.contains("/app/download/") })
    }

    @Test
    fun aHashMismatchFailsTheUpdateAndKeepsNoFile() {
        server.publishRelease(next, apk, sha256 = "0".repeat(64))
        // The announced all-zero hash does not match the file, so the update fails.
        assertEquals(AppUpdateState.Failed("sha256 mismatch"), check())
        // list() would return null if the folder were absent, so this also requires that the
        // updates folder exists and is empty.
        assertEquals(emptyList<String>(), File(app.cacheDir, "updates").list()?.toList())
        assertTrue(HostInstallerSession.committed.isEmpty())
    }

    @Test
    fun anUpdateCommandInstallsOnlyTheVersionItNames() {
        server.publishRelease(next, apk)
        // The latest release is next, but next + 1 was requested, so nothing is installed.
        assertEquals(AppUpdateState.Failed("latest v$next is not the requested v${next + 1}"), check(next + 1))
        // The second check replays the ETag: the 304 decides on the cached release.
        assertEquals(AppUpdateState.Installing(next), check(next))
        // Only the second check committed an install session.
        assertEquals(1, HostInstallerSession.committed.size)
    }

    @Test
    fun theInstallResultReachesTheUpdater() {
        // Each onReceive gets a copy of this base intent, so the status extras of the two calls do
        // not mix.
        val result = Intent(InstallResultReceiver.ACTION).putExtra(InstallResultReceiver.EXTRA_VERSION_CODE, next)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        InstallResultReceiver().onReceive(app, Intent(result)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        // Pending user action sets PendingUserAction for the version carried in the intent.
        assertEquals(AppUpdateState.PendingUserAction(next), updater.state.value)
        // The receiver starts the confirm intent supplied by the installer.
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        InstallResultReceiver().onReceive(app, Intent(result)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        // An aborted install becomes Failed with this message.
        assertEquals(AppUpdateState.Failed("aborted (user cancelled)"), updater.state.value)
    }
}
