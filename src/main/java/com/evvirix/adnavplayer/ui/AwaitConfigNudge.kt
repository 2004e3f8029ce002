package com.evvirix.adnavplayer.ui

import android.content.Context
import android.util.Log
import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import com.evvirix.adnavplayer.runtime.OwnerLogoStore
import com.evvirix.adnavplayer.runtime.RuntimePipeline
import kotlinx.coroutines.channels.Channel

/**
 * Suspends until one nudge arrives; throws instead if the channel is closed.
 */
internal suspend fun awaitConfigNudge(configNudge: Channel<Unit>) {
    configNudge.receive()
}

/**
 * Re-reads the device config, as a nudge asks: a changed config is stored and its owner logo
 * synced, as at start; an auth failure refreshes the session, a revoked device ends it.
 */
internal suspend fun reloadConfig(
    context: Context,
    settingsStore: DeviceSettingsStore,
    tokenProvider: () -> String,
    refreshSession: suspend () -> AuthOutcome,
    onTerminalAuthFailure: () -> Unit,
) {
    val etag = settingsStore.etag?.takeIf { settingsStore.config.value != null }
    val outcome = RuntimePipeline.fetchConfig(tokenProvider(), etag)
    when (outcome) {
        is RuntimePipeline.ConfigOutcome.Ok -> {
            settingsStore.update(outcome.config, outcome.etag)
            OwnerLogoStore.sync(context, outcome.config, tokenProvider())
        }
        RuntimePipeline.ConfigOutcome.Unauthorized ->
            if (refreshSession() == AuthOutcome.TERMINAL) onTerminalAuthFailure()
        RuntimePipeline.ConfigOutcome.Revoked -> onTerminalAuthFailure()
        else -> Unit
    }
    Log.i("PlaybackScreen", "config reload: ${outcome::class.simpleName}")
}
