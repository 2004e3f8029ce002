package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.evvirix.adnavplayer.data.CurrentPackageResponse
import com.evvirix.adnavplayer.data.DeviceConfigResponse
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackageStorage
import com.evvirix.adnavplayer.data.download.AssetDownloadManager
import com.evvirix.adnavplayer.data.storage.SharedPrefsTokenStorage
import com.evvirix.adnavplayer.playback.PlaybackListBuilder
import com.evvirix.adnavplayer.runtime.RuntimePipeline

@Composable
private fun ErrorWithButton(message: String, buttonText: String, onClick: () -> Unit) {
    Text(
        text = message,
        modifier = Modifier.padding(bottom = 16.dp),
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
    )
    Button(onClick = onClick) {
        Text(buttonText)
    }
}

/**
 * Pairs the device, fetches its configuration and current package, downloads the
 * package assets and plays them.
 */
@Composable
fun PairingScreen(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The application context outlives the Activity, so the remembered storage and download
    // objects do not hold on to it.
    val appContext = remember { context.applicationContext }
    val tokenStorage = remember { SharedPrefsTokenStorage.create(appContext) }
    val downloadManager = remember { AssetDownloadManager(appContext) }
    val appliedStorage = remember { AppliedPackageStorage.create(appContext) }

    // The step driving the flow. The counter forces a re-run even when the step is unchanged.
    var step by remember { mutableStateOf<Step>(Step.Announce) }
    var counter by remember { mutableIntStateOf(0) }
    // Cached results so a later step can reuse an earlier one.
    var cachedCfg by remember { mutableStateOf<DeviceConfigResponse?>(null) }
    var cachedPkg by remember { mutableStateOf<CurrentPackageResponse?>(null) }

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

    // Read on every recomposition, so onBack below sees the session stored now, not the one at
    // first launch.
    val savedSession = tokenStorage.load()
    val startup: PairingUiState =
        run {
            // A previously applied package is persisted — play it.
            val persisted = appliedStorage.loadCurrent()
            if (persisted != null) {
                // With no stored session, playback still starts, using an empty token instead of
                // waiting for a pairing.
                startupPlaying(persisted, tokenStorage.load()?.accessToken ?: "")
            } else if (savedSession != null) {
                // No package yet, but a previous pairing survived a reboot / close.
                PairingUiState.SavedSessionFound(savedSession)
            } else {
                PairingUiState.SavedSessionChecking
            }
        }
    // remember keeps only the first composition's startup state, so later recompositions recompute
    // startup but never reset uiState with it.
    var uiState by remember { mutableStateOf(startup) }

    fun playApplied(applied: AppliedPackage) {
        // Unlike startupPlaying, the startup flag is not passed, so onBack from here leads to
        // AssetsDownloaded.
        uiState = PairingUiState.Playing(
            applied.toPlaybackItems(),
            applied.toDownloadedAssets(),
            tokenStorage.load()?.accessToken ?: "",
            applied.publicationId,
            applied.screenId,
            versionNo = applied.versionNo,
            packageHash = applied.packageHash,
        )
    }

    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (val state = uiState) {
            is PairingUiState.SavedSessionChecking -> {
                CircularProgressIndicator(modifier = Modifier.padding(bottom = 16.dp))
                Text("Checking saved pairing…", style = MaterialTheme.typography.bodyMedium)
            }
            is PairingUiState.SavedSessionFound -> {
                Button(onClick = {
                    step = Step.RefreshThenConfig
                    counter++
                }) { Text("Refresh Token & Load Config") }
                Button(onClick = {
                    step = Step.RefreshOnly
                    counter++
                }) { Text("Refresh Token") }
                // Storage is read again on each recomposition of this state, so the resume buttons
                // reflect what is persisted at that moment.
                val applied = appliedStorage.loadCurrent()
                if (applied != null) {
                    Button(onClick = { playApplied(applied) }) {
                        Text("Resume Applied Package (${applied.assets.size})")
                    }
                }
                val localAssets = downloadManager.loadLocalAssets()
                if (localAssets.isNotEmpty()) {
                    // Local playback has no package, so publication, version and hash stay null
                    // and items are built without package data.
                    Button(onClick = {
                        uiState = PairingUiState.Playing(
                            buildPlaybackItems(localAssets, null),
                            localAssets,
                            tokenStorage.load()?.accessToken ?: "",
                            null,
                            tokenStorage.load()?.screenId,
                        )
                    }) {
                        Text("Resume Local Playback (${localAssets.size})")
                    }
                }
                // The token is cleared before restarting at Announce, so the new pairing cannot
                // pick up the old session.
                Button(onClick = {
                    tokenStorage.clear()
                    step = Step.Announce
                    counter++
                }) { Text("Clear Pairing") }
                Button(onClick = {
                    step = Step.FetchPackage
                    counter++
                }) { Text("Fetch Current Package") }
            }
            is PairingUiState.TokenRefreshed -> {
                Button(onClick = {
                    step = Step.Config(state.session.accessToken)
                    counter++
                }) { Text("Load Config") }
                // Retry only bumps the counter, re-running the current step with its unchanged
                // arguments.
                Button(onClick = { counter++ }) { Text("Retry") }
            }
            is PairingUiState.PackageReady -> {
                Button(onClick = {
                    step = Step.ResolveAssets(
                        state.pkg.media.assetsAccessUrl,
                        PlaybackListBuilder.requiredVersionIds(state.pkg),
                    )
                    counter++
                }) { Text("Resolve Assets") }
                Button(onClick = { counter++ }) { Text("Retry") }
            }
            is PairingUiState.AssetsResolved -> {
                Button(onClick = {
                    step = Step.DownloadAssets(state.urls)
                    counter++
                }) { Text("Download Assets") }
            }
            is PairingUiState.AssetsDownloaded -> {
                val assets = state.assets
                // cachedPkg can be null here, in which case publication, version and hash are
                // passed as null.
                Button(onClick = {
                    uiState = PairingUiState.Playing(
                        buildPlaybackItems(assets, cachedPkg),
                        state.assets,
                        tokenStorage.load()?.accessToken ?: "",
                        cachedPkg?.publicationId,
                        tokenStorage.load()?.screenId,
                        versionNo = cachedPkg?.versionNo,
                        packageHash = cachedPkg?.packageHash,
                    )
                }) { Text("Play Downloaded Assets") }
                // Copied into a local val so the null check smart-casts inside the click lambda,
                // where the delegated cachedPkg could not be narrowed.
                val pkg = cachedPkg
                if (pkg != null) {
                    // Validates the downloaded assets against the package and persists it.
                    Button(onClick = {
                        val outcome = RuntimePipeline.applyPackage(
                            appliedStorage,
                            pkg,
                            state.assets,
                            tokenStorage.load()?.screenId,
                        )
                        uiState = when (outcome) {
                            is RuntimePipeline.ApplyOutcome.Applied -> PairingUiState.PackageApplied(outcome.applied)
                            is RuntimePipeline.ApplyOutcome.Invalid -> PairingUiState.PackageMessage("Cannot apply: ${outcome.message}")
                        }
                    }) { Text("Apply Package") }
                }
            }
            is PairingUiState.Playing -> {
                // With no playback items nothing is drawn, leaving a blank screen until the state
                // changes.
                val items = state.items
                if (items.isNotEmpty()) {
                    PlaybackScreen(
                        items = items,
                        modifier = Modifier.fillMaxSize(),
                        // A heartbeat can rotate the token, so prefer the stored one.
                        accessTokenProvider = { tokenStorage.load()?.accessToken ?: state.accessToken },
                        onRePair = {
                            tokenStorage.clear()
                            step = Step.Announce
                            counter++
                        },
                        onBack = {
                            uiState =
                                if (state.fromStartup && savedSession != null) {
                                    PairingUiState.SavedSessionFound(savedSession)
                                } else {
                                    PairingUiState.AssetsDownloaded(state.allAssets)
                                }
                        },
                    )
                }
            }
            is PairingUiState.PackageApplied -> {
                Text("Package applied — ready to play.")
                Button(onClick = { playApplied(state.applied) }) { Text("Play Now") }
                // Only storage changes; uiState stays PackageApplied, so Play Now still plays the
                // package held in this state.
                Button(onClick = { appliedStorage.debugDropCurrent() }) { Text("Drop Applied Package") }
            }
            is PairingUiState.PackageMessage -> {
                // Retries the last step unchanged; Pair Again instead restarts from Announce.
                ErrorWithButton(state.message, "Retry") { counter++ }
                Button(onClick = {
                    step = Step.Announce
                    counter++
                }) { Text("Pair Again") }
            }
            else -> {}
        }
    }
}
