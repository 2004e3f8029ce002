/*
 * Runs device pairing, token refresh and package loading as one Compose state machine. `step`
 * chooses which network or storage action the LaunchedEffect runs, and each action writes its
 * result into `uiState`, which the Column renders as a screen whose buttons pick the next step.
 * The main path is announce, then activation polling, config, package fetch, asset resolution,
 * download, and finally play or apply. The effect, the buttons and the playback callbacks share
 * the token storage, the applied-package storage and the remembered ETags and last responses.
 * Buttons set `step` and also bump `retryTick`, because the effect restarts only when a key
 * changes, and re-entering an equal step changes nothing.
 */
package com.evvirix.adnavplayer.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvirix.adnavplayer.BuildConfig
import com.evvirix.adnavplayer.data.ActivateRequest
import com.evvirix.adnavplayer.data.AnnounceRequest
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.AssetsAccessRequest
import com.evvirix.adnavplayer.data.CurrentPackageResponse
import com.evvirix.adnavplayer.data.DeviceConfigResponse
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackageStorage
import com.evvirix.adnavplayer.data.appliedpackage.OfflineCachePolicy
import com.evvirix.adnavplayer.data.download.AssetDownloader
import com.evvirix.adnavplayer.data.download.DownloadResult
import com.evvirix.adnavplayer.data.download.LocalAssetScanner
import com.evvirix.adnavplayer.data.storage.SharedPrefsTokenStorage
import com.evvirix.adnavplayer.data.storage.StoredSession
import com.evvirix.adnavplayer.playback.PlaybackListBuilder
import com.evvirix.adnavplayer.runtime.PackageRefreshPolicy
import com.evvirix.adnavplayer.runtime.PackageRefresher
import com.evvirix.adnavplayer.runtime.RuntimePipeline
import kotlinx.coroutines.delay

/**
 * Shows a centred message with one button under it. Every error state that offers Retry or Start
 * over uses it, with the button's action passed in by the caller.
 */
@Composable
private fun ErrorWithButton(message: String, buttonLabel: String, onClick: () -> Unit) {
    Text(
        text = message,
        modifier = Modifier.padding(bottom = 16.dp),
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
    )
    Button(onClick = onClick) {
        Text(buttonLabel)
    }
}

/**
 * All state here is kept with remember, not rememberSaveable. It lasts only while this composable
 * stays in composition, and a new composition starts again from the startup choice, with no cached
 * ETags or responses.
 */
@Composable
fun PairingScreen(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered helpers get the application context rather than the activity context, so objects
    // kept across recompositions never hold the activity.
    val appContext = remember { context.applicationContext }
    // Each helper is created once per composition and shared by the effect, the button handlers
    // and the PlaybackScreen callbacks, so they all see the same stored session.
    val storage = remember { SharedPrefsTokenStorage(appContext) }
    val downloader = remember { AssetDownloader() }
    val appliedPackageStorage = remember { AppliedPackageStorage(appContext) }
    // Gets the same storage instances as the screen, so a token or applied package written by
    // either side is seen by the other.
    val packageRefresher = remember { PackageRefresher(appContext, storage, appliedPackageStorage) }
    // Set only when Announce succeeds. On the boot path and the saved-session path it stays null,
    // and PackageRefreshPolicy.pollIntervalSeconds is then called with null.
    var announcedPollSeconds by remember { mutableStateOf<Int?>(null) }
    // Picks one package that can play without network, once per composition. The current applied
    // package is used if it passes OfflineCachePolicy. Otherwise the previous one is used if it
    // passes. Otherwise the result is null. For example, if the current package fails the check
    // and the previous one passes, playback starts from the previous one.
    val startupApplied = remember {
        val current = appliedPackageStorage.load()
        when {
            current != null && OfflineCachePolicy.isPlayableOffline(current) -> current
            else -> appliedPackageStorage.loadPrevious()?.takeIf { OfflineCachePolicy.isPlayableOffline(it) }
        }
    }
    // Together with currentPackageEtag, this is a conditional-request cache. The ETag is sent as
    // If-None-Match, and a 304 answer reuses this body.
    var lastPackage by remember { mutableStateOf<CurrentPackageResponse?>(null) }
    // This ETag and lastConfig are updated together, only on a 200 with a body.
    var currentConfigEtag by remember { mutableStateOf<String?>(null) }
    // Holds the last config body received, so a 304 answer can render DeviceReady again without a
    // new body.
    var lastConfig by remember { mutableStateOf<DeviceConfigResponse?>(null) }
    // Also copied into packageRefresher after each successful fetch.
    var currentPackageEtag by remember { mutableStateOf<String?>(null) }
    // The session is read once at start. It chooses the initial step, even if the stored session
    // later changes.
    val startupSession = remember { storage.load() }

    // Playback of a persisted applied package restored at startup.
    fun startupPlaying(applied: AppliedPackage, accessToken: String): PairingUiState.Playing =
        PairingUiState.Playing(
            applied.toPlaybackItems(),
            applied.toDownloadedAssets(),
            accessToken,
            applied.publicationId,
            applied.screenId,
            true,
            applied.versionNo,
            applied.packageHash,
        )

    // There are three starting steps. A session together with a playable package goes to
    // BootRefresh. A session alone goes to Idle, which runs nothing and waits for a button. No
    // session goes to Announce, even when a playable package exists.
    var step by remember {
        mutableStateOf<Step>(
            when {
                startupSession != null && startupApplied != null -> Step.BootRefresh
                startupSession != null -> Step.Idle
                else -> Step.Announce
            }
        )
    }
    // Used only as a LaunchedEffect key; its value has no meaning. Incrementing it makes the
    // effect run the current step again with the same arguments.
    var retryTick by remember { mutableIntStateOf(0) }
    // The initial uiState matches the initial step so the first frame shows the right screen
    // before the effect runs.
    // With no saved pairing the Announce step replaces the check at once.
    var uiState by remember {
        // These three cases mirror the initial step above, so each starting step has its matching
        // screen from the very first frame.
        mutableStateOf<PairingUiState>(
            when {
                startupSession != null && startupApplied != null -> PairingUiState.Refreshing
                startupSession != null -> PairingUiState.SavedSessionFound(startupSession)
                else -> PairingUiState.SavedSessionChecking
            }
        )
    }
    // Read on every recomposition, so onIdle below sees the session stored now, not the one at
    // first launch.
    val savedSession = storage.load()

    // The token is read from storage when the button is clicked, and an empty string is used when
    // no session is stored. The package identity and version come from the applied package, so
    // package polling is wired whenever it has a publicationId.
    fun playApplied(applied: AppliedPackage) {
        // Unlike startupPlaying, the startup flag is not passed, so onIdle from here leads to
        // AssetsDownloaded.
        uiState = PairingUiState.Playing(
            applied.toPlaybackItems(),
            applied.toDownloadedAssets(),
            storage.load()?.accessToken ?: "",
            applied.publicationId,
            applied.screenId,
            versionNo = applied.versionNo,
            packageHash = applied.packageHash,
        )
    }

    // Runs the current step; bumping retryTick runs the same step again.
    LaunchedEffect(step, retryTick) {
        // The step is captured into `current` so each branch can read its own fields. Writing
        // `step` inside a branch changes an effect key, so the running effect is cancelled and a
        // new one starts for the new step. For this reason, every branch writes `step` as its last
        // action.
        when (val current = step) {
            is Step.Idle -> Unit
            is Step.BootRefresh -> {
                // The session is read again here rather than reusing startupSession, so a session
                // cleared since startup sends the flow to Announce.
                uiState = PairingUiState.Refreshing
                val session = storage.load()
                if (session != null && startupApplied != null) {
                    // Playback does not wait for the network. Success plays the startup package
                    // with the new token. Error still plays it, using the old stored token. Only
                    // Unauthorized drops the session and starts pairing again.
                    when (val result = performRefresh(storage, session)) {
                        is RefreshResult.Success ->
                            uiState = startupPlaying(startupApplied, result.session.accessToken)
                        is RefreshResult.Unauthorized -> {
                            // The session is cleared before the step changes, so any later launch
                            // also starts at Announce instead of refreshing a rejected token
                            // again.
                            storage.clear()
                            step = Step.Announce
                        }
                        is RefreshResult.Error ->
                            uiState = startupPlaying(startupApplied, session.accessToken)
                    }
                } else if (session != null) {
                    // With a session but no playable package, the flow falls back to the
                    // saved-session screen and waits for the user.
                    step = Step.Idle
                    uiState = PairingUiState.SavedSessionFound(session)
                } else {
                    step = Step.Announce
                }
            }
            is Step.Announce -> {
                // Sends the OS release, or "unknown" when the platform gives none, and the app
                // version name. On success, the returned ids and poll interval move the flow to
                // Activate.
                uiState = PairingUiState.Announcing
                try {
                    val response = ApiClient.deviceApi.announce(
                        AnnounceRequest(
                            osVersion = Build.VERSION.RELEASE ?: "unknown",
                            playerVersion = BuildConfig.VERSION_NAME,
                        ),
                    )
                    // Remembered for the whole composition. It later sets the package poll
                    // interval in the Playing branch.
                    announcedPollSeconds = response.pollIntervalSeconds
                    step = Step.Activate(
                        registrationId = response.registrationId,
                        pairingCode = response.pairingCode,
                        pollIntervalSeconds = response.pollIntervalSeconds,
                    )
                } catch (e: Exception) {
                    // Any exception ends up here. Retry runs Announce again, which requests a new
                    // registration and pairing code.
                    uiState = PairingUiState.AnnounceError(e.message ?: "Unknown error")
                }
            }
            is Step.Activate -> {
                // The code is shown before the first poll, so the operator can read it while
                // polling runs.
                uiState = PairingUiState.WaitingForOperator(
                    pairingCode = current.pairingCode,
                    registrationId = current.registrationId,
                )
                // Converts the server interval to milliseconds, with a floor of one second. For
                // example, 5 gives 5000 ms, and 0 or a negative value gives 1000 ms, so the loop
                // never polls without a pause. The multiplication is done in Long.
                val pollMs = current.pollIntervalSeconds.coerceAtLeast(1) * 1000L
                // The loop only continues on 204. Every other outcome breaks out, and a step
                // change or leaving composition cancels it during delay.
                while (true) {
                    try {
                        val response = ApiClient.deviceApi.activate(
                            ActivateRequest(
                                registrationId = current.registrationId,
                                pairingCode = current.pairingCode,
                            ),
                        )
                        when {
                            // On 200 the whole session is saved before moving to Config, so the
                            // tokens are stored even if that step fails. Both body cases break out
                            // of the loop.
                            response.code() == 200 -> {
                                val body = response.body()
                                if (body != null) {
                                    storage.save(
                                        StoredSession(
                                            registrationId = current.registrationId,
                                            accessToken = body.accessToken,
                                            refreshToken = body.refreshToken,
                                            expiresIn = body.expiresIn,
                                            tenantId = body.tenantId,
                                            screenId = body.screenId,
                                            description = body.description,
                                        ),
                                    )
                                    // Config gets the new access token directly from the
                                    // activation body instead of reading it back from storage.
                                    step = Step.Config(accessToken = body.accessToken)
                                } else {
                                    uiState = PairingUiState.ActivateError("Empty activation response")
                                }
                                break
                            }
                            // 204 means the operator has not confirmed yet. The loop waits pollMs
                            // and then asks again with the same registration id and code.
                            response.code() == 204 -> delay(pollMs)
                            response.code() == 401 -> {
                                // Storage is left as it is. Start over on this screen re-announces
                                // to get a new code.
                                uiState = PairingUiState.SessionInvalid(
                                    "Pairing session expired or revoked",
                                )
                                break
                            }
                            else -> {
                                uiState = PairingUiState.ActivateError(
                                    "Unexpected response: ${response.code()}",
                                )
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // A single failed request, such as a network error, ends polling. Retry
                        // re-enters Activate with the same registration id and pairing code.
                        uiState = PairingUiState.ActivateError(e.message ?: "Unknown error")
                        break
                    }
                }
            }
            is Step.Config -> {
                // Only the shown token is used; stored tokens are not read here. RefreshThenConfig
                // and TokenRefreshed pass a fresh one.
                uiState = PairingUiState.LoadingConfig
                try {
                    // currentConfigEtag is null on the first request of a composition, so that
                    // request is unconditional.
                    val response = ApiClient.deviceApi.getConfig(
                        authorization = "Bearer ${current.accessToken}",
                        ifNoneMatch = currentConfigEtag,
                    )
                    uiState = when (response.code()) {
                        200 -> {
                            val body = response.body()
                            if (body != null) {
                                lastConfig = body
                                // The ETag is saved only next to a non-null body, so a later 304
                                // has a cached body to show.
                                currentConfigEtag = response.headers()["ETag"]
                                PairingUiState.DeviceReady(body)
                            } else {
                                PairingUiState.ConfigError("Empty config response")
                            }
                        }
                        // A 304 shows the cached config again. If none is cached, it becomes an
                        // error instead of an empty screen.
                        304 -> lastConfig?.let { PairingUiState.DeviceReady(it) }
                            ?: PairingUiState.ConfigError("304 with no cached config")
                        // Storage is kept, and this state's screen only shows the message.
                        401 -> PairingUiState.Unauthorized("Unauthorized")
                        // Unlike the 404 in FetchPackage and ResolveAssets, this branch does not
                        // clear the stored session.
                        404 -> PairingUiState.SessionInvalid("Device revoked or not paired")
                        else -> PairingUiState.ConfigError(
                            "Unexpected response: ${response.code()}",
                        )
                    }
                } catch (e: Exception) {
                    uiState = PairingUiState.ConfigError(e.message ?: "Unknown error")
                }
            }
            is Step.RefreshOnly -> {
                // Refreshes the token and reports the result, without moving on. TokenRefreshed
                // then offers Load Config with the new token.
                uiState = PairingUiState.Refreshing
                val session = storage.load()
                if (session == null) {
                    step = Step.Announce
                } else {
                    // Unauthorized clears the session, so Start over leads to a fresh pairing.
                    // Error keeps it, so Retry can refresh again with the same stored session.
                    when (val result = performRefresh(storage, session)) {
                        is RefreshResult.Success ->
                            uiState = PairingUiState.TokenRefreshed(result.session)
                        is RefreshResult.Unauthorized -> {
                            storage.clear()
                            uiState = PairingUiState.SessionInvalid("Session expired — please pair again")
                        }
                        is RefreshResult.Error ->
                            uiState = PairingUiState.RefreshError(result.message)
                    }
                }
            }
            is Step.RefreshThenConfig -> {
                // The same as RefreshOnly, except that success goes straight to Config with the
                // refreshed access token.
                uiState = PairingUiState.Refreshing
                val session = storage.load()
                if (session == null) {
                    step = Step.Announce
                } else {
                    when (val result = performRefresh(storage, session)) {
                        is RefreshResult.Success ->
                            step = Step.Config(accessToken = result.session.accessToken)
                        is RefreshResult.Unauthorized -> {
                            storage.clear()
                            uiState = PairingUiState.SessionInvalid("Session expired — please pair again")
                        }
                        is RefreshResult.Error ->
                            uiState = PairingUiState.RefreshError(result.message)
                    }
                }
            }
            is Step.FetchPackage -> {
                // The token comes from storage, not from the step, so the newest refreshed token
                // is used whichever screen started the fetch.
                uiState = PairingUiState.LoadingPackage
                val session = storage.load()
                if (session == null) {
                    step = Step.Announce
                } else {
                    try {
                        // The stored package ETag goes in If-None-Match. A 304 then maps back to
                        // lastPackage.
                        val response = ApiClient.deviceApi.getCurrentPackage(
                            authorization = "Bearer ${session.accessToken}",
                            ifNoneMatch = currentPackageEtag,
                        )
                        uiState = when (response.code()) {
                            200 -> {
                                val body = response.body()
                                if (body != null) {
                                    lastPackage = body
                                    currentPackageEtag = response.headers()["ETag"]
                                    // The same ETag is handed to packageRefresher, so its value
                                    // matches the package shown here.
                                    packageRefresher.etag = currentPackageEtag
                                    PairingUiState.PackageReady(body)
                                } else {
                                    PairingUiState.PackageError("Empty package response")
                                }
                            }
                            // 204 means no package is assigned. It is shown as a message with
                            // Retry and Pair Again rather than as an error.
                            204 -> PairingUiState.PackageMessage("No active package")
                            // A 304 shows the cached package again. With nothing cached in this
                            // composition, only a message is shown.
                            304 -> lastPackage?.let { PairingUiState.PackageReady(it) }
                                ?: PairingUiState.PackageMessage("Package unchanged (304), none cached")
                            401 -> PairingUiState.PackageMessage("Unauthorized")
                            503 -> PairingUiState.PackageError("Core unavailable, retry later")
                            403 -> PairingUiState.PackageMessage("Playback scope missing")
                            // 404 means the device is no longer paired. The session is cleared, so
                            // the next launch starts at Announce.
                            404 -> {
                                storage.clear()
                                PairingUiState.SessionInvalid("Device revoked or not paired")
                            }
                            else -> PairingUiState.PackageError(
                                "Unexpected response: ${response.code()}",
                            )
                        }
                    } catch (e: Exception) {
                        uiState = PairingUiState.PackageError(e.message ?: "Unknown error")
                    }
                }
            }
            is Step.DownloadAssets -> {
                // The step carries the URL map, so Retry from DownloadError downloads the same
                // URLs again. Success holds one result per asset. Those results can include failed
                // assets, which the AssetsDownloaded screen marks.
                uiState = PairingUiState.DownloadingAssets
                when (val result = downloader.downloadAll(appContext, current.urls)) {
                    is DownloadResult.Success ->
                        uiState = PairingUiState.AssetsDownloaded(result.assets)
                    is DownloadResult.Failure ->
                        uiState = PairingUiState.DownloadError(result.message)
                }
            }
            is Step.ResolveAssets -> {
                // Posts the package's content version ids to the access URL given in the package,
                // passed through ApiClient.mediaUrl. The response maps each content version id to
                // a URL and its expiry.
                uiState = PairingUiState.LoadingAssets
                val session = storage.load()
                if (session == null) {
                    step = Step.Announce
                } else {
                    try {
                        // The stored token is used here as well, so a refresh done after the
                        // package fetch still applies.
                        val response = ApiClient.deviceApi.resolveAssets(
                            url = ApiClient.mediaUrl(current.assetsAccessUrl),
                            authorization = "Bearer ${session.accessToken}",
                            request = AssetsAccessRequest(contentVersionIds = current.versionIds),
                        )
                        uiState = when (response.code()) {
                            200 -> {
                                val body = response.body()
                                if (body != null) {
                                    PairingUiState.AssetsResolved(body.data.urls)
                                } else {
                                    PairingUiState.AssetsError("Empty assets response")
                                }
                            }
                            401 -> PairingUiState.AssetsMessage("Unauthorized")
                            // 422 is shown as a message with no Retry button.
                            422 -> PairingUiState.AssetsMessage("Validation error")
                            503 -> PairingUiState.AssetsError("Core unavailable, retry later")
                            403 -> PairingUiState.AssetsMessage("Scope missing")
                            // As with the package fetch, 404 clears the stored session before
                            // asking the user to start over.
                            404 -> {
                                storage.clear()
                                PairingUiState.SessionInvalid("Device revoked or not paired")
                            }
                            else -> PairingUiState.AssetsError("Unexpected response: ${response.code()}")
                        }
                    } catch (e: Exception) {
                        uiState = PairingUiState.AssetsError(e.message ?: "Unknown error")
                    }
                }
            }
        }
    }

    // Every screen is centred in one full-size column. Only Playing drops the padding's
    // background, so playback draws straight on the window.
    Column(
        modifier = modifier
            .fillMaxSize()
            // The window is black (signage): the steps' dark text needs the theme's light page.
            .then(if (uiState is PairingUiState.Playing) Modifier else Modifier.background(MaterialTheme.colorScheme.background))
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Each PairingUiState variant has its own branch. Screens with buttons change `step` and
        // bump `retryTick`, or set `uiState` directly when no network call is needed.
        when (val state = uiState) {
            is PairingUiState.Announcing -> {
                CircularProgressIndicator()
                Text(
                    text = "Announcing…",
                    modifier = Modifier.padding(top = 16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            is PairingUiState.SavedSessionChecking -> {
                CircularProgressIndicator(modifier = Modifier.padding(bottom = 16.dp))
                Text("Checking saved pairing…", style = MaterialTheme.typography.bodyMedium)
            }
            is PairingUiState.Playing -> {
                val items = state.items
                if (items.isNotEmpty()) {
                    // Heartbeat and command intervals are fixed at 30 and 15 seconds. The token
                    // TTL comes from storage, or 900 seconds when no session is stored. Package
                    // refresh is passed only when a publicationId exists, so local-scan playback
                    // never polls for packages.
                    PlaybackScreen(
                        items = items,
                        // A heartbeat can rotate the token, so prefer the stored one.
                        tokenProvider = { storage.load()?.accessToken ?: state.accessToken },
                        authRefresh = {
                            val session = storage.load()
                            if (session == null) {
                                // With no stored session, a refresh can never succeed, so the
                                // failure is reported as terminal at once.
                                AuthOutcome.TERMINAL
                            } else {
                                // Maps refresh results onto the three outcomes PlaybackScreen
                                // understands: Success is OK, a rejected session is TERMINAL, and
                                // any other error is TRANSIENT. A successful refresh writes
                                // through the same storage that tokenProvider reads.
                                when (performRefresh(storage, session)) {
                                    is RefreshResult.Success -> AuthOutcome.OK
                                    is RefreshResult.Unauthorized -> AuthOutcome.TERMINAL
                                    is RefreshResult.Error -> AuthOutcome.TRANSIENT
                                }
                            }
                        },
                        onTerminalAuthFailure = {
                            storage.clear()
                            step = Step.Announce
                            retryTick++
                        },
                        publicationId = state.publicationId,
                        screenId = state.screenId,
                        versionNo = state.versionNo,
                        packageHash = state.packageHash,
                        effectiveToMs = null,
                        tokenTtlSeconds = storage.load()?.expiresIn ?: 900,
                        heartbeatIntervalSeconds = 30,
                        commandsPollIntervalSeconds = 15,
                        packagePollIntervalSeconds = PackageRefreshPolicy.pollIntervalSeconds(announcedPollSeconds),
                        refreshPackage = if (state.publicationId != null) ({ packageRefresher.refresh() }) else null,
                        onIdle = {
                            uiState =
                                if (state.fromStartup && savedSession != null) {
                                    // Playback that began at startup returns to the saved-session
                                    // screen, using the session read during the current
                                    // composition.
                                    PairingUiState.SavedSessionFound(savedSession)
                                } else {
                                    // All other playback returns to the full download list,
                                    // including failed assets, so the user can play again or apply
                                    // the package.
                                    PairingUiState.AssetsDownloaded(state.allAssets)
                                }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            is PairingUiState.SavedSessionFound -> {
                // This screen opens every non-network path: restarting refresh, playing from
                // storage or local files, clearing the pairing, and fetching the package directly.
                Text(
                    text = "Saved session found",
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.padding(bottom = 24.dp),
                )
                // Missing tenant, screen or description values are shown as a dash.
                val session = state.session
                Text(
                    text = "tenant_id: ${session.tenantId ?: "—"}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "screen_id: ${session.screenId ?: "—"}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "expires_in: ${session.expiresIn}s",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "description: ${session.description ?: "—"}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 24.dp),
                )
                // Refreshes first, so the config request uses a fresh token.
                Button(onClick = {
                    step = Step.RefreshThenConfig
                    retryTick++
                }) { Text("Refresh Token & Load Config") }
                // Only refreshes the token; config is not loaded afterwards.
                Button(onClick = {
                    step = Step.RefreshOnly
                    retryTick++
                }) { Text("Refresh Token") }
                // The package found playable at startup. It and the buttons below start playback
                // even without a stored session, using an empty token.
                if (startupApplied != null) {
                    // Shown only when a package passed the offline check at startup. The button
                    // keeps the startup flag, so ending playback returns here.
                    Button(
                        onClick = {
                            uiState = startupPlaying(startupApplied, storage.load()?.accessToken.orEmpty())
                        },
                    ) {
                        Text("Play saved package (v${startupApplied.versionNo})")
                    }
                }
                // Read from storage on every recomposition, not once. After Apply Package or Drop
                // Applied Package, this button reflects the package stored now, which can differ
                // from startupApplied.
                val applied = appliedPackageStorage.load()
                if (applied != null) {
                    Button(onClick = { playApplied(applied) }) {
                        Text("Resume Applied Package (${applied.assets.size})")
                    }
                }
                // The app storage is scanned on each recomposition. The files found play with no
                // package, so they have no publication, version or hash, and they use the stored
                // screen id.
                val localAssets = LocalAssetScanner.scan(appContext)
                if (localAssets.isNotEmpty()) {
                    Button(onClick = {
                        uiState = PairingUiState.Playing(
                            buildPlaybackItems(localAssets, null),
                            localAssets,
                            storage.load()?.accessToken ?: "",
                            null,
                            storage.load()?.screenId,
                        )
                    }) {
                        Text("Resume Local Playback (${localAssets.size})")
                    }
                }
                // Clears the stored session and starts a new announce. The applied package storage
                // is not touched.
                Button(onClick = {
                    storage.clear()
                    step = Step.Announce
                    retryTick++
                }) { Text("Clear Pairing") }
                // Skips the config step and fetches the package with the stored token.
                Button(onClick = {
                    step = Step.FetchPackage
                    retryTick++
                }) { Text("Fetch Current Package") }
            }
            is PairingUiState.WaitingForOperator -> {
                // The pairing code is drawn large, for reading from across a room. The
                // registration id below it is small.
                Text("Pairing code", style = MaterialTheme.typography.titleMedium)
                Text(
                    text = state.pairingCode,
                    fontSize = 64.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
                )
                Text(
                    text = "ID: ${state.registrationId}",
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 24.dp),
                )
                CircularProgressIndicator()
                Text(
                    text = "Waiting for operator to confirm…",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
            is PairingUiState.LoadingConfig -> {
                // LoadingConfig, LoadingPackage, Refreshing, LoadingAssets and DownloadingAssets
                // are passive. They have no buttons and wait for the effect to replace them.
                CircularProgressIndicator()
                Text(
                    text = "Loading config…",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
            is PairingUiState.LoadingPackage -> {
                CircularProgressIndicator()
                Text(
                    text = "Fetching package…",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
            is PairingUiState.DeviceReady -> {
                // These intervals are only displayed. The Playing branch passes its own fixed
                // heartbeat and command intervals.
                Text(
                    text = "Device Ready",
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.padding(bottom = 24.dp),
                )
                val config = state.config
                Text(
                    text = "registration_id: ${config.registrationId}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "tenant_id: ${config.tenantId ?: "—"}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "screen_id: ${config.screenId ?: "—"}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "heartbeat_interval_seconds: ${config.heartbeatIntervalSeconds}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "commands_poll_interval_seconds: ${config.commandsPollIntervalSeconds}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "config_poll_interval_seconds: ${config.configPollIntervalSeconds}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 24.dp),
                )
                // Moves on to the package fetch. The config itself is not carried forward, apart
                // from lastConfig.
                Button(onClick = { step = Step.FetchPackage; retryTick++ }) {
                    Text("Continue")
                }
            }
            is PairingUiState.Refreshing -> {
                CircularProgressIndicator()
                Text(
                    text = "Refreshing token…",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
            is PairingUiState.TokenRefreshed -> {
                Text(
                    text = "Token refreshed",
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.padding(bottom = 24.dp),
                )
                Text(
                    text = "expires_in: ${state.session.expiresIn}s",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 24.dp),
                )
                // Uses the token carried in the refreshed session rather than reading storage
                // again.
                Button(onClick = {
                    step = Step.Config(state.session.accessToken)
                    retryTick++
                }) { Text("Load Config") }
                // Retry only bumps retryTick, re-running the current step with its unchanged
                // arguments.
                Button(onClick = { retryTick++ }) { Text("Retry") }
            }
            is PairingUiState.RefreshError -> {
                // Retry reruns whichever refresh step is current, RefreshOnly or
                // RefreshThenConfig.
                ErrorWithButton(
                    message = state.message,
                    buttonLabel = "Retry",
                    onClick = { retryTick++ },
                )
            }
            is PairingUiState.PackageReady -> {
                Text(
                    text = "Package Ready",
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.padding(bottom = 24.dp),
                )
                val pkg = state.pkg
                Text(
                    text = "publication_id: ${pkg.publicationId}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "version_no: ${pkg.versionNo}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "package_hash: ${pkg.packageHash}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "assets_access_url: ${pkg.media.assetsAccessUrl}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
                Text(
                    text = "items (${pkg.items.size}):",
                    style = MaterialTheme.typography.titleSmall,
                )
                // Items are listed in the order the package gives them, each with its position,
                // duration and ids.
                pkg.items.forEach { item ->
                    Text(
                        text = "#${item.position} · ${item.durationMs}ms",
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    Text(
                        text = "playlist_item_id: ${item.playlistItemId}",
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = "content_version_id: ${item.contentVersionId}",
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = "booking_id: ${item.bookingId}",
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                }
                // Version ids follow the play order of pkg.items. The step carries the access URL
                // so ResolveAssets does not depend on lastPackage.
                Button(onClick = {
                    step = Step.ResolveAssets(
                        state.pkg.media.assetsAccessUrl,
                        PlaybackListBuilder.requiredVersionIds(state.pkg),
                    )
                    retryTick++
                }) { Text("Resolve Assets") }
                // Fetches again with the stored ETag. If nothing changed, a 304 returns the same
                // lastPackage.
                Button(onClick = { retryTick++ }) { Text("Retry") }
            }
            is PairingUiState.PackageMessage -> {
                // Retry reruns the step that is current, which is not always FetchPackage. When
                // this message comes from Apply Package, Retry reruns the step that led to the
                // downloaded assets.
                ErrorWithButton(state.message, "Retry") { retryTick++ }
                // Starts a new announce without clearing the stored session first.
                Button(onClick = {
                    step = Step.Announce
                    retryTick++
                }) { Text("Pair Again") }
            }
            is PairingUiState.PackageError -> {
                ErrorWithButton(
                    message = state.message,
                    buttonLabel = "Retry",
                    onClick = { retryTick++ },
                )
            }
            is PairingUiState.LoadingAssets -> {
                CircularProgressIndicator()
                Text(
                    text = "Resolving assets…",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
            is PairingUiState.AssetsResolved -> {
                Text(
                    text = "Assets Resolved",
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.padding(bottom = 24.dp),
                )
                Text(
                    text = "urls (${state.urls.size}):",
                    style = MaterialTheme.typography.titleSmall,
                )
                // Each entry pairs a content version id with its signed URL and expiry.
                state.urls.forEach { (contentVersionId, dto) ->
                    Text(
                        text = "content_version_id: $contentVersionId",
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    Text(
                        text = "url: ${dto.url}",
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = "expires_at: ${dto.expiresAt}",
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                }
                // The whole URL map moves into the download step, so the resolved URLs are not
                // needed again after this screen.
                Button(onClick = {
                    step = Step.DownloadAssets(state.urls)
                    retryTick++
                }) { Text("Download Assets") }
            }
            is PairingUiState.DownloadingAssets -> {
                CircularProgressIndicator()
                Text(
                    text = "Downloading assets…",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
            is PairingUiState.AssetsDownloaded -> {
                Text(
                    text = "Assets Downloaded",
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.padding(bottom = 24.dp),
                )
                Text(
                    text = "assets (${state.assets.size}):",
                    style = MaterialTheme.typography.titleSmall,
                )
                state.assets.forEach { asset ->
                    Text(
                        text = "content_version_id: ${asset.contentVersionId}",
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    // Failed assets can have an empty path, which is shown as a dash.
                    Text(
                        text = "path: ${asset.localPath.ifEmpty { "—" }}",
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = "size: ${asset.sizeBytes} bytes",
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = if (asset.success) {
                            "status: success"
                        } else {
                            "status: failed (${asset.error ?: "unknown"})"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                }
                // Only assets that downloaded and have a local path are played. For example, with
                // three assets of which one failed, two items play, while all three stay in
                // allAssets for the return screen.
                val playable = state.assets.filter { it.success && it.localPath.isNotEmpty() }
                // Playback items are built from lastPackage. publicationId, version and hash are
                // also taken from it, so all three are null when no package is cached.
                if (playable.isNotEmpty()) {
                    // Package identity comes from lastPackage. When it is null the items still
                    // play in download order, but without publicationId, so no package polling is
                    // wired.
                    Button(onClick = {
                        uiState = PairingUiState.Playing(
                            buildPlaybackItems(playable, lastPackage),
                            state.assets,
                            storage.load()?.accessToken ?: "",
                            lastPackage?.publicationId,
                            storage.load()?.screenId,
                            versionNo = lastPackage?.versionNo,
                            packageHash = lastPackage?.packageHash,
                        )
                    }) { Text("Play Downloaded Assets") }
                }
                // Copied into a local val so the null check smart-casts inside the click lambda,
                // where the delegated lastPackage could not be narrowed.
                val pkg = lastPackage
                // Offered only when a package fetched in this composition is cached. Both outcomes
                // replace the screen: Applied shows the stored package, and Invalid shows the
                // reason as a package message.
                if (pkg != null) {
                    // Validates the downloaded assets against the package and persists it.
                    // At the next launch OfflineCachePolicy decides whether it is playable offline.
                    Button(onClick = {
                        val outcome = RuntimePipeline.applyPackage(
                            appliedPackageStorage,
                            pkg,
                            state.assets,
                            storage.load()?.screenId,
                        )
                        uiState = when (outcome) {
                            is RuntimePipeline.ApplyOutcome.Applied -> PairingUiState.PackageApplied(outcome.applied)
                            is RuntimePipeline.ApplyOutcome.Invalid -> PairingUiState.PackageMessage("Cannot apply: ${outcome.message}")
                        }
                    }) { Text("Apply Package") }
                }
            }
            is PairingUiState.PackageApplied -> {
                // Shows what was persisted, so a maintainer can check it against the package
                // fetched earlier.
                Text(
                    text = "Package Applied",
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.padding(bottom = 24.dp),
                )
                val applied = state.applied
                Text(
                    text = "publication_id: ${applied.publicationId}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "version_no: ${applied.versionNo}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "package_hash: ${applied.packageHash}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                // A null items list on the applied package is shown as a dash.
                Text(
                    text = "assets: ${applied.assets.size} · items: ${applied.items?.size ?: "—"}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Text("Package applied — ready to play.")
                // Plays through playApplied, which does not set the startup flag, so ending
                // playback returns to the downloaded-assets screen.
                Button(onClick = { playApplied(state.applied) }) { Text("Play Now") }
                // Calls the storage drop and leaves this screen unchanged. The saved-session
                // screen reads storage again when it is next shown.
                Button(onClick = { appliedPackageStorage.debugDropCurrent() }) { Text("Drop Applied Package") }
            }
            is PairingUiState.AssetsMessage -> {
                // Shows the message only, with no button.
                Text(
                    text = state.message,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
            is PairingUiState.AssetsError -> {
                ErrorWithButton(
                    message = state.message,
                    buttonLabel = "Retry",
                    onClick = { retryTick++ },
                )
            }
            is PairingUiState.DownloadError -> {
                // Retry runs DownloadAssets again with the same URL map.
                ErrorWithButton(
                    message = state.message,
                    buttonLabel = "Retry",
                    onClick = { retryTick++ },
                )
            }
            is PairingUiState.AnnounceError -> {
                // Retry announces again, which returns a new pairing code.
                ErrorWithButton(
                    message = state.message,
                    buttonLabel = "Retry",
                    onClick = { retryTick++ },
                )
            }
            is PairingUiState.ActivateError -> {
                // Retry resumes polling with the same registration id and pairing code.
                ErrorWithButton(
                    message = state.message,
                    buttonLabel = "Retry",
                    onClick = { retryTick++ },
                )
            }
            is PairingUiState.ConfigError -> {
                // Retry calls Config again with the same access token, even if that token was the
                // cause.
                ErrorWithButton(
                    message = state.message,
                    buttonLabel = "Retry",
                    onClick = { retryTick++ },
                )
            }
            is PairingUiState.Unauthorized -> {
                // Shows the message only. The stored session is kept.
                Text(
                    text = state.message,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
            is PairingUiState.SessionInvalid -> {
                // Start over only sets Announce. Paths that reach this screen from a refresh
                // rejection or a 404 on package or assets have already cleared storage, while
                // Activate's 401 and Config's 404 have not.
                ErrorWithButton(
                    message = state.message,
                    buttonLabel = "Start over",
                    onClick = { step = Step.Announce; retryTick++ },
                )
            }
        }

        // The version label appears under every screen except playback, which fills the window.
        if (uiState !is PairingUiState.Playing) {
            Text(
                text = appVersionLabel(),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 32.dp),
            )
        }
    }
}
