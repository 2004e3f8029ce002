package com.evvirix.adnavplayer.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evvirix.adnavplayer.BuildConfig
import com.evvirix.adnavplayer.capture.isoUtcMs
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.HeartbeatRequest
import com.evvirix.adnavplayer.runtime.DeviceHealth
import com.evvirix.adnavplayer.runtime.NowPlaying
import com.evvirix.adnavplayer.runtime.ServerClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends one heartbeat while playing: the [health] sample and diagnostics, the player state as the
 * mode, the item playing, the active package and the last [connectivity]. A 401 refreshes the
 * session and sends once more. The server's answer may set the next interval
 * ([nextHeartbeatIntervalSeconds]); a sent heartbeat marks the connection online, a failed one
 * degraded. Returns the status text.
 */
internal suspend fun performHeartbeat(
    health: DeviceHealth,
    tokenProvider: () -> String,
    playerState: MutableState<PlaybackState>,
    active: MutableState<ActivePackage?>,
    connectivity: MutableState<ConnectivityState>,
    nextHeartbeatIntervalSeconds: MutableIntState,
    refreshSession: suspend () -> AuthOutcome,
    onTerminalAuthFailure: () -> Unit,
): String {
    val pkg = active.value
    val mode = playerState.value.name.lowercase()
    return try {
        val sample = health.sample()
        // Diagnostics touch the file system.
        val diagnostics = withContext(Dispatchers.IO) {
            health.diagnostics(pkg?.items?.map { it.localPath })
        }.toMutableMap()
        diagnostics["connectivity"] = connectivity.value.name.lowercase()
        pkg?.publicationId?.let { diagnostics["publication_id"] = it }
        pkg?.versionNo?.let { diagnostics["version_no"] = it }
        pkg?.packageHash?.let { diagnostics["package_hash"] = it }
        val request = HeartbeatRequest(
            "online", mode, isoUtcMs(ServerClock.now()),
            NowPlaying.current?.get("content_version_id") as String?,
            sample.cpuPct, sample.memPct, sample.diskPct,
            BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE,
            diagnostics,
        )
        suspend fun send() = ApiClient.deviceApi.sendHeartbeat("Bearer ${tokenProvider()}", request)
        var response = send()
        if (response.code() == 401 && refreshForUpload(refreshSession, onTerminalAuthFailure)) response = send()
        if (response.isSuccessful) {
            connectivity.value = ConnectivityState.ONLINE
            response.body()?.heartbeatIntervalSeconds?.let { nextHeartbeatIntervalSeconds.intValue = it }
            "ok ($mode), next in ${nextHeartbeatIntervalSeconds.intValue}s"
        } else {
            connectivity.value = ConnectivityState.DEGRADED
            "HTTP ${response.code()} ($mode)"
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        connectivity.value = ConnectivityState.DEGRADED
        "failed: ${e.javaClass.simpleName} ($mode)"
    }
}
