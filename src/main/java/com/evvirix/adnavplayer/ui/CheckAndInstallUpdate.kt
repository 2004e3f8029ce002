package com.evvirix.adnavplayer.ui

import com.evvirix.adnavplayer.update.AppUpdater

/** Manual update check started from the screen: checks for a newer build and installs it. */
internal suspend fun checkAndInstallUpdate(appUpdater: AppUpdater) {
    // Every check started from this screen is tagged "manual"; callers cannot pass another label.
    appUpdater.checkAndInstall("manual")
}
