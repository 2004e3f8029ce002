package com.evvirix.adnavplayer.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import com.evvirix.adnavplayer.runtime.PackageRefreshResult
import com.evvirix.adnavplayer.update.AppUpdater

import kotlinx.coroutines.channels.Channel

/** Fetches and acknowledges pending remote commands and shows the outcome in commandsStatus. */
private suspend fun fetchAndAckCommands(
    tokenProvider: () -> String,
    appUpdater: AppUpdater,
    settingsStore: DeviceSettingsStore,
    configNudge: Channel<Unit>,
    commandTypes: MutableState<String>,
    refreshPackage: suspend () -> PackageRefreshResult,
    engine: SchedulerEngine,
    wakes: Channel<Wake>,
    extra: ExtraScreenRole,
    packageCheckStatus: MutableState<String>,
    packageRefreshInProgress: MutableState<Boolean>,
    active: MutableState<ActivePackage>,
    pending: MutableState<ActivePackage>,
    refreshSession: suspend () -> AuthOutcome,
    onTerminalAuthFailure: () -> Unit,
    lastPackageCheckMs: MutableState<Long>,
    context: Context,
    commandsStatus: MutableState<String>,
) {
    // This calls the other fetchAndAckCommands overload, not this function again, because
    // commandsStatus is left out and the argument count differs. Arguments are positional, so
    // swapping two same-typed MutableState parameters still compiles but passes the wrong state.
    commandsStatus.value = fetchAndAckCommands(
        tokenProvider, appUpdater, settingsStore, configNudge, commandTypes,
        refreshPackage, engine, wakes, extra, packageCheckStatus,
        packageRefreshInProgress, active, pending, refreshSession,
        onTerminalAuthFailure, lastPackageCheckMs, context,
    )
}
