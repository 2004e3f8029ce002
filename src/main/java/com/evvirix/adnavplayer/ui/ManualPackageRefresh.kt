/*
 * Forwards a user-started package refresh to performPackageRefresh, passing every dependency
 * through unchanged and adding "manual" as the origin.
 */
package com.evvirix.adnavplayer.ui

import androidx.compose.runtime.MutableState
import com.evvirix.adnavplayer.runtime.PackageRefreshResult
import kotlinx.coroutines.channels.Channel

/**
 * Manual package refresh: runs [performPackageRefresh] with the "manual" origin.
 */
internal suspend fun manualPackageRefresh(
    refreshPackage: suspend () -> PackageRefreshResult,
    engine: SchedulerEngine,
    wakes: Channel<Wake>,
    extra: ExtraScreenRole?,
    packageCheckStatus: MutableState<String>,
    packageRefreshInProgress: MutableState<Boolean>,
    active: MutableState<ActivePackage?>,
    pending: MutableState<ActivePackage?>,
    refreshSession: suspend () -> AuthOutcome,
    onTerminalAuthFailure: () -> Unit,
    lastPackageCheckMs: MutableState<Long>
) {
    // The arguments are positional, so their order must follow performPackageRefresh's parameters;
    // the MutableState holders are the caller's own objects, so anything written to them shows up
    // there.
    performPackageRefresh(
        refreshPackage, engine, wakes, extra, packageCheckStatus,
        packageRefreshInProgress, active, pending, refreshSession,
        onTerminalAuthFailure, lastPackageCheckMs, "manual"
    )
}
