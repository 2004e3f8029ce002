/*
 * Polls the server for pending device commands, runs each one and reports its outcome back, one
 * ack per command. The wrapper stores the summary line returned by the main routine in
 * commandsStatus. The main routine first maps the fetch's HTTP status to a short result, or on 200
 * walks the batch in order, building an ack from each handler's result and posting it before
 * moving on. Auth failures go through refreshSession and onTerminalAuthFailure, and package sync
 * reuses performPackageRefresh with the same state the screen's own package checks use.
 */
package com.evvirix.adnavplayer.ui

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.util.Log

import androidx.compose.runtime.MutableState

import com.evvirix.adnavplayer.capture.ScreenCapture
import com.evvirix.adnavplayer.capture.isoUtcMs
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.CommandAckRequest
import com.evvirix.adnavplayer.data.DeviceCommandTypes
import com.evvirix.adnavplayer.data.ScreenshotUploadRequest
import com.evvirix.adnavplayer.playback.primitiveString
import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import com.evvirix.adnavplayer.runtime.PackageRefreshResult
import com.evvirix.adnavplayer.runtime.ServerClock
import com.evvirix.adnavplayer.update.AppUpdateState
import com.evvirix.adnavplayer.update.AppUpdater

import com.google.gson.JsonObject

import kotlinx.coroutines.channels.Channel

/** Fetches and acknowledges pending remote commands and shows the outcome in commandsStatus. */
internal suspend fun fetchAndAckCommands(
    tokenProvider: () -> String,
    appUpdater: AppUpdater,
    settingsStore: DeviceSettingsStore,
    configNudge: Channel<Unit>,
    commandTypes: MutableState<String>,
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
    context: Context,
    commandsStatus: MutableState<String>,
) {
    // Every exit of the main routine yields a string, so commandsStatus is overwritten on each
    // call, including with "no commands" or an error text.
    commandsStatus.value = fetchAndAckCommands(
        tokenProvider, appUpdater, settingsStore, configNudge, commandTypes,
        refreshPackage, engine, wakes, extra, packageCheckStatus,
        packageRefreshInProgress, active, pending, refreshSession,
        onTerminalAuthFailure, lastPackageCheckMs, context,
    )
}

/**
 * Fetches the pending commands (GET commands/next), runs each in order and acknowledges it with its
 * outcome; [commandTypes] shows the types of the last batch, and the returned line the outcomes.
 * An update command checks for a release and installs it, a config reload nudges [configNudge]
 * (PlaybackScreen re-reads the config), and a package sync checks this screen's package, the extra
 * screens following through [ScreenRefreshBus], and a screenshot captures the screen of [context]
 * (the activity) and uploads it with the command's id. A type not handled is acked unsupported. No
 * handler here reads [settingsStore]; the caller hands it on.
 */
internal suspend fun fetchAndAckCommands(
    tokenProvider: () -> String,
    appUpdater: AppUpdater,
    settingsStore: DeviceSettingsStore,
    configNudge: Channel<Unit>,
    commandTypes: MutableState<String>,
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
    context: Context,
): String {
    // A thrown network error ends the call before any command runs and is reported as "failed: "
    // plus the message, or the exception class name when the message is null.
    val response = try {
        ApiClient.deviceApi.getCommands("Bearer ${tokenProvider()}")
    } catch (e: Exception) {
        return "failed: ${e.message ?: e.javaClass.simpleName}"
    }
    when (response.code()) {
        200 -> Unit
        204 -> return "no commands"
        // On 401 the session is refreshed but this poll still returns "unauthorized" without
        // retrying the fetch; only a TERMINAL refresh result calls onTerminalAuthFailure.
        401 -> {
            if (refreshSession() == AuthOutcome.TERMINAL) onTerminalAuthFailure()
            return "unauthorized"
        }
        // A 404 is treated as terminal at once, with no session refresh attempted.
        404 -> {
            onTerminalAuthFailure()
            return "revoked"
        }
        else -> return "failed: HTTP ${response.code()}"
    }
    // A 200 with a null body or an empty list is reported the same as a 204.
    val commands = response.body()?.commands.orEmpty()
    if (commands.isEmpty()) return "no commands"
    // Set only when at least one command arrived, so an empty poll keeps the previous batch's
    // types; the types are joined with ", ", as in "A, B".
    commandTypes.value = commands.joinToString { it.type }
    // Commands run one after another, and the result joins "type status" per command, so two
    // commands give "type1 status1, type2 status2".
    return commands.map { command ->
        val ack = try {
            when (command.type) {
                DeviceCommandTypes.APP_UPDATE -> {
                    // The requested version is null when the payload is not a JSON object, lacks
                    // version_code, or holds a value that doesn't parse as an Int, such as "12a".
                    val requested = (command.payload as? JsonObject)?.get("version_code").primitiveString()?.toIntOrNull()
                    val state = appUpdater.checkAndInstall("command", requested)
                    // Only a Failed state gives a FAILED ack; every other state is acked DONE with
                    // its label as the message.
                    val failed = state is AppUpdateState.Failed
                    CommandAckRequest(if (failed) CommandAckRequest.FAILED else CommandAckRequest.DONE, state.label())
                }
                DeviceCommandTypes.CONFIG_RELOAD -> {
                    // trySend does not suspend, and the ack is DONE whether or not the channel
                    // accepted the nudge.
                    configNudge.trySend(Unit)
                    CommandAckRequest(CommandAckRequest.DONE, "config reload requested")
                }
                DeviceCommandTypes.PACKAGE_SYNC -> {
                    performPackageRefresh(
                        refreshPackage, engine, wakes, extra, packageCheckStatus,
                        packageRefreshInProgress, active, pending, refreshSession,
                        onTerminalAuthFailure, lastPackageCheckMs, "cmd sync",
                    )
                    // Extra screens are asked to refresh after this screen's own refresh, whatever
                    // its outcome.
                    ScreenRefreshBus.requests.tryEmit(Unit)
                    // Success is read from the status text performPackageRefresh left behind: any
                    // text starting with "failed" makes the ack FAILED.
                    val failed = packageCheckStatus.value.startsWith("failed")
                    CommandAckRequest(if (failed) CommandAckRequest.FAILED else CommandAckRequest.DONE, packageCheckStatus.value)
                }
                DeviceCommandTypes.SCREENSHOT -> {
                    // If context is not an Activity the cast throws, and the catch below acks
                    // FAILED with the exception text.
                    val shot = ScreenCapture.capture(context as Activity)
                    val code = uploadManualScreenshot(
                        ScreenshotUploadRequest(
                            imageBase64 = Base64.encodeToString(shot.jpeg, Base64.NO_WRAP),
                            kind = "manual",
                            capturedAt = isoUtcMs(ServerClock.now()),
                            width = shot.width,
                            height = shot.height,
                            commandId = command.id,
                        ),
                        tokenProvider, refreshSession, onTerminalAuthFailure,
                    )
                    // Any code outside 200..299 fails the ack; for example 401 gives FAILED with
                    // "screenshot HTTP 401".
                    val failed = code !in 200..299
                    CommandAckRequest(if (failed) CommandAckRequest.FAILED else CommandAckRequest.DONE, "screenshot HTTP $code")
                }
                else -> CommandAckRequest(CommandAckRequest.UNSUPPORTED, "unknown command type")
            }
        } catch (e: Exception) {
            // Any exception from a handler becomes a FAILED ack, so one bad command does not stop
            // the later commands in the batch.
            CommandAckRequest(CommandAckRequest.FAILED, e.message ?: e.javaClass.simpleName)
        }
        // A non-2xx ack response or a thrown error counts as not delivered; it is only logged and
        // does not change the returned summary.
        val delivered = try {
            ApiClient.deviceApi.ackCommand(command.id, "Bearer ${tokenProvider()}", ack).isSuccessful
        } catch (e: Exception) {
            false
        }
        Log.i("PlaybackScreen", "command ${command.type} ${command.id}: ${ack.status} ${ack.message.orEmpty()}" +
            if (delivered) "" else " (ack not delivered)")
        "${command.type} ${ack.status}"
    }.joinToString()
}
