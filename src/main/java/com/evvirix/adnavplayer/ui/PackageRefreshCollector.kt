/*
 * Turns each Unit signal from a flow into one package refresh. All its state and callbacks are
 * handed to performPackageRefresh, along with the fixed label "cmd sync (primary)".
 */
package com.evvirix.adnavplayer.ui

import androidx.compose.runtime.MutableState

import com.evvirix.adnavplayer.runtime.PackageRefreshResult

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds no state of its own: the MutableState fields belong to the caller, which sees any change
 * performPackageRefresh makes to them.
 */
internal class PackageRefreshCollector(
    private val refreshPackage: suspend () -> PackageRefreshResult,
    private val engine: SchedulerEngine,
    private val wakes: Channel<Wake>,
    private val extra: ExtraScreenRole,
    private val packageCheckStatus: MutableState<String>,
    private val packageRefreshInProgress: MutableState<Boolean>,
    private val active: MutableState<ActivePackage?>,
    private val pending: MutableState<ActivePackage?>,
    private val refreshSession: suspend () -> AuthOutcome,
    private val onTerminalAuthFailure: () -> Unit,
    private val lastPackageCheckMs: MutableState<Long>,
) : FlowCollector<Unit> {
    /**
     * emit returns only after performPackageRefresh returns, so a flow collected with this handles
     * its signals one at a time.
     */
    override suspend fun emit(value: Unit) {
        performPackageRefresh(
            refreshPackage, engine, wakes, extra, packageCheckStatus,
            packageRefreshInProgress, active, pending, refreshSession,
            onTerminalAuthFailure, lastPackageCheckMs,
            "cmd sync (primary)",
        )
    }
}
