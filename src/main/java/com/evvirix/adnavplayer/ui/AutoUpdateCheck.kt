package com.evvirix.adnavplayer.ui

import com.evvirix.adnavplayer.update.AppUpdater

/**
 * Automatic update check: runs AppUpdater.checkAndInstall with the "auto" origin.
 */
internal suspend fun autoCheckAndInstall(updater: AppUpdater) =
    updater.checkAndInstall("auto")
