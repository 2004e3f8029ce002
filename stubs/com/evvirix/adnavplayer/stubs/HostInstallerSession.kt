/*
 * Host-side stand-in for the device's package installer. Robolectric's installer session answers a
 * commit with a result that carries no status, which the app reads as a failure; on the device the
 * system installs a silent update of the app itself and reports STATUS_SUCCESS, then replaces the
 * package and sends the app ACTION_MY_PACKAGE_REPLACED. This shadow does that at commit (the bytes
 * are not installed) and records the committed session ids. Tests and the start runner register it
 * with @Config(shadows = [HostInstallerSession::class]); it is not part of the app.
 */
package com.evvirix.adnavplayer.stubs

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

@Implements(PackageInstaller.Session::class)
class HostInstallerSession : ShadowPackageInstaller.ShadowSession() {

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        val sessionId: Int = ReflectionHelpers.getField(this, "sessionId")
        committed += sessionId
        println("HOST installs session $sessionId and replaces the package")
        statusReceiver.sendIntent(app, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
    }

    companion object {
        /** Committed session ids, in order. */
        val committed: MutableList<Int> = CopyOnWriteArrayList()
    }
}
