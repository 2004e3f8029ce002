/*
 * Runs a single heartbeat through performHeartbeat with the screen's playback, package and
 * connectivity state, and writes the returned text to heartbeatStatus.
 */
package com.evvirix.adnavplayer.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.evvirix.adnavplayer.runtime.DeviceHealth

/** Sends one heartbeat and shows the result in heartbeatStatus. */
internal suspend fun sendHeartbeat(
    health: DeviceHealth,
    tokenProvider: () -> String,
    playerState: MutableState<PlaybackState>,
    active: MutableState<ActivePackage?>,
    connectivity: MutableState<ConnectivityState>,
    nextHeartbeatIntervalSeconds: MutableIntState,
    refreshSession: suspend () -> AuthOutcome,
    onTerminalAuthFailure: () -> Unit,
    heartbeatStatus: MutableState<String>,
) {
    // heartbeatStatus is replaced only once performHeartbeat returns; nextHeartbeatIntervalSeconds
    // and the auth callbacks are passed through untouched.
    heartbeatStatus.value = performHeartbeat(
        health,
        tokenProvider,
        playerState,
        active,
        connectivity,
        nextHeartbeatIntervalSeconds,
        refreshSession,
        onTerminalAuthFailure
    )
}
