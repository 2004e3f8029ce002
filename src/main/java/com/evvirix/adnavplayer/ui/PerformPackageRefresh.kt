package com.evvirix.adnavplayer.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import com.evvirix.adnavplayer.playback.PlaybackListBuilder
import com.evvirix.adnavplayer.runtime.PackageRefreshResult
import com.evvirix.adnavplayer.runtime.ServerClock
import kotlinx.coroutines.channels.Channel

/**
 * One package refresh for PlaybackScreen, tagged with its [origin] ("auto", "manual", "cmd sync
 * (primary)"): a newly applied package goes into [pending], and the scheduler swaps it in at the
 * next item boundary. An auth failure refreshes the session; a revoked device or a terminal auth
 * failure goes to [onTerminalAuthFailure]. The outcome is shown in [packageCheckStatus].
 */
internal suspend fun performPackageRefresh(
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
    lastPackageCheckMs: MutableState<Long>,
    origin: String,
) {
    val screen = extra?.let { "screen ${it.screenId.takeLast(8)}: " } ?: ""
    packageRefreshInProgress.value = true
    try {
        val result = refreshPackage()
        packageCheckStatus.value = when (result) {
            is PackageRefreshResult.Applied -> {
                val applied = result.applied
                pending.value = ActivePackage(
                    PlaybackListBuilder.fromApplied(applied), applied.publicationId, applied.versionNo,
                    applied.packageHash, applied.effectiveToMs,
                )
                // A playing item is not cut short: its end swaps the package in. Only an idle
                // scheduler is woken.
                if (engine.currentItem == null) wakes.trySend(Wake(WakeKind.REEVALUATE, engine.itemToken))
                "applied v${applied.versionNo} (playing v${active.value?.versionNo})"
            }
            PackageRefreshResult.Unchanged -> "unchanged"
            PackageRefreshResult.NoPackage -> "no package"
            is PackageRefreshResult.Failed -> "failed: ${result.message}"
            PackageRefreshResult.Unauthorized, PackageRefreshResult.ScopeMissing -> {
                if (refreshSession() == AuthOutcome.TERMINAL) onTerminalAuthFailure()
                "$result"
            }
            PackageRefreshResult.Revoked -> {
                onTerminalAuthFailure()
                "revoked"
            }
        } + " ($origin)"
        Log.i("PlaybackScreen", "${screen}package check: ${packageCheckStatus.value}")
        lastPackageCheckMs.value = ServerClock.now()
    } finally {
        packageRefreshInProgress.value = false
    }
}
