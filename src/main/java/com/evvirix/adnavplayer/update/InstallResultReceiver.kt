/*
 * Takes the PackageInstaller status broadcast for an update install and turns each status into one
 * callback on the AppUpdater returned by AppUpdater.get. When the system needs the user to
 * confirm, it starts the confirmation activity carried inside the broadcast and reports the
 * pending state. Success is reported with the version code, and every other status is reported as
 * a failure with a reason. Only broadcasts with the ACTION action are handled, and the version
 * comes from the EXTRA_VERSION_CODE extra.
 */
package com.evvirix.adnavplayer.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/**
 * Принимает результат установки от PackageInstaller. При необходимости подтверждения
 * показывает системный диалог, при успехе/ошибке доставляет событие в [AppUpdater].
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return

        // If the status extra is missing, it defaults to STATUS_FAILURE, which lands in the
        // generic failure branch below.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        // версию берём из собственного extra события
        val targetVersion = intent.getIntExtra(EXTRA_VERSION_CODE, 0)
        // targetVersion is 0 when the broadcast has no version extra, and that 0 is passed to the
        // success and pending callbacks.
        val updater = AppUpdater.get(context)
        Log.i(TAG, "install result v$targetVersion: status=$status message=$message")

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmIntent = confirmationIntent(intent)
                if (confirmIntent == null) {
                    updater.onInstallFailed("pending user action without confirmation intent")
                } else {
                    try {
                        // The receiver's context is not an activity, so starting an activity from
                        // it needs FLAG_ACTIVITY_NEW_TASK.
                        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(confirmIntent)
                        // The pending state is reported only after startActivity returns, and any
                        // exception turns it into a failure instead.
                        updater.onPendingUserAction(targetVersion)
                    } catch (e: Exception) {
                        updater.onInstallFailed("cannot show confirmation: ${e.message}")
                    }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> updater.onInstallSucceeded(targetVersion)
            // Abort gets its own readable reason, while other codes report the numeric status with
            // the message, or "unknown" when the message is null.
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                updater.onInstallFailed("aborted (user cancelled)")
            else -> updater.onInstallFailed(
                "status $status: ${message ?: "unknown"}")
        }
    }

    /**
     * Returns the nested confirmation Intent from EXTRA_INTENT, or null if it is absent, using the
     * typed lookup on API 33 and later and the deprecated untyped one below that.
     */
    private fun confirmationIntent(intent: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        }

    companion object {
        const val ACTION = "com.evvirix.adnavplayer.INSTALL_RESULT"
        const val EXTRA_VERSION_CODE = "version_code"
        private const val TAG = "InstallResultReceiver"
    }
}
