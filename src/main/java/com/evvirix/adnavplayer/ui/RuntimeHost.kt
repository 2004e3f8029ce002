package com.evvirix.adnavplayer.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvirix.adnavplayer.BuildConfig
import com.evvirix.adnavplayer.playback.IdlePromo
import com.evvirix.adnavplayer.playback.OutputLayoutPlanner
import com.evvirix.adnavplayer.playback.OutputLimits
import com.evvirix.adnavplayer.runtime.AuthResult
import com.evvirix.adnavplayer.runtime.DeviceRuntimeController
import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import com.evvirix.adnavplayer.runtime.PlaybackPlan
import com.evvirix.adnavplayer.runtime.RuntimeState
import com.evvirix.adnavplayer.ui.theme.evvirixNeutral
import com.evvirix.adnavplayer.ui.theme.evvirixOnDark
import com.evvirix.adnavplayer.ui.theme.evvirixPrimary

@Composable
fun RuntimeHost(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember keeps one controller across recompositions. The effect is keyed on Unit, so run()
    // starts once when this host enters composition and is cancelled when it leaves.
    val controller = remember { DeviceRuntimeController(context) }
    LaunchedEffect(Unit) { controller.run() }

    val state = controller.state
    val plan = when (state) {
        is RuntimeState.Playing -> state.plan
        is RuntimeState.OfflinePlaying -> state.plan
        else -> null
    }
    // Resolve this screen's multi-screen output from the device config. The
    // session screen id is only looked up once the device is past pairing,
    // activation, revocation and fatal errors.
    val store = remember { DeviceSettingsStore.get(context) }
    val config = store.config.collectAsState().value
    val activated = state !is RuntimeState.PairingRequired &&
        state !is RuntimeState.WaitingActivation &&
        state !is RuntimeState.DeviceRevoked &&
        state !is RuntimeState.FatalError
    // Keyed on state, so the session screen id is looked up again on every state change. Before
    // activation it stays null, which keeps outputPlan null.
    val sessionScreenId = remember(state) {
        if (activated) controller.sessionScreenId() else null
    }
    // Recomputed whenever the config or the session screen id changes. With no screen id there is
    // no plan, and the single full-screen layout below is used.
    val outputPlan = remember(config, sessionScreenId) {
        if (sessionScreenId != null) OutputLayoutPlanner.plan(config, OutputLimits.ANDROID, sessionScreenId)
        else null
    }

    // Converge the controller's extra screens to exactly the planner's extras
    // (no extras clears them all) and log the resolved output.
    LaunchedEffect(outputPlan, sessionScreenId) {
        // Before activation the extra screens are left as they are, not cleared. Clearing only
        // happens once a screen id exists.
        if (sessionScreenId == null) return@LaunchedEffect
        // A null plan maps to an empty set, so every extra screen is dropped.
        controller.retainExtraScreens(outputPlan?.extras?.map { it.screenId }?.toSet().orEmpty())
        if (outputPlan != null) {
            Log.i(
                "MultiScreen",
                "output ${outputPlan.outputW}x${outputPlan.outputH}: " +
                    outputPlan.placements.joinToString { p ->
                        "${p.screenId.takeLast(8)} ${p.canvasW}x${p.canvasH} @${p.segment.dstX},${p.segment.dstY} " +
                            "r${p.segment.rotation} ${p.segment.flip}"
                    } +
                    if (outputPlan.notes.isEmpty()) "" else " · " + outputPlan.notes.joinToString("; ")
            )
        }
    }

    // Without an output plan the player or state screen fills the whole screen.
    if (outputPlan == null) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The caller's modifier goes to the content, not the Box, so the Box always fills the
            // screen.
            if (plan != null) Playback(controller = controller, startPlan = plan, modifier = modifier)
            else RuntimeStateScreen(state = state, modifier = modifier)
            // Drawn last in the Box, so the badge sits above the player or state screen in the
            // top-end corner.
            StatusBadge(playing = plan != null, modifier = Modifier.align(Alignment.TopEnd))
        }
        return
    }

    // With an output plan each placement is drawn inside the output frame: the
    // primary placement shows the central player or state screen, the others
    // an extra screen.
    OutputFrame(plan = outputPlan, modifier = modifier) { placement ->
        if (placement.primary) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The caller's modifier is already applied to OutputFrame, so the primary cell
                // content gets a plain Modifier.
                if (plan != null) Playback(controller, plan, Modifier)
                else RuntimeStateScreen(state = state, modifier = Modifier)
                StatusBadge(playing = plan != null, modifier = Modifier.align(Alignment.TopEnd))
            }
        } else {
            // Every placement that is not primary is rendered as an extra screen for its cell.
            ExtraScreen(controller = controller, placement = placement)
        }
    }
}

@Composable
private fun RuntimeStateScreen(state: RuntimeState, modifier: Modifier) {
    // Playing and OfflinePlaying never reach here, because the host only calls this without a
    // plan. Their branch exists only to keep the when exhaustive.
    when (state) {
        // Both pre-activation states share the same branded pairing screen: a
        // pairing code while waiting for activation, otherwise the
        // "needs activation" notice.
        RuntimeState.PairingRequired -> Box(modifier.fillMaxSize()) {
            // PairingRequired carries no code, so both views get null. The pairing view then shows
            // the activation notice, and the corner code gets null.
            PairingView(pairingCode = null, registrationId = null, modifier = Modifier)
            PairingCornerCode(pairingCode = null)
        }
        is RuntimeState.WaitingActivation -> Box(modifier.fillMaxSize()) {
            PairingView(
                pairingCode = state.pairingCode,
                registrationId = state.registrationId,
                modifier = Modifier,
            )
            PairingCornerCode(pairingCode = state.pairingCode)
        }
        // Show the branded preparing screen until the first plan lands.
        RuntimeState.PreparingConfig -> PreparingScreen("Preparing content", "config", modifier)
        RuntimeState.FetchingPackage -> PreparingScreen("Preparing content", "package", modifier)
        RuntimeState.ResolvingAssets -> PreparingScreen("Downloading content", "resolve", modifier)
        RuntimeState.DownloadingAssets -> PreparingScreen("Downloading content", "download", modifier)
        RuntimeState.ApplyingPackage -> PreparingScreen("Starting playback", "apply", modifier)
        // Without content, show the configured idle promo when it resolves,
        // otherwise the fallback screen.
        RuntimeState.FallbackNoContent -> {
            val context = LocalContext.current
            val store = remember { DeviceSettingsStore.get(context) }
            val config = store.config.collectAsState().value
            // Keyed on config, so the promo is resolved again when the config changes. A null
            // config or an unresolvable promo falls back to FallbackScreen.
            val idlePromo = remember(config) { IdlePromo.from(config?.idlePromo) }
            if (idlePromo != null) IdlePromoScreen(idlePromo, modifier.fillMaxSize())
            else FallbackScreen(modifier = modifier)
        }
        // A revoked device shows the same wording as the unpaired pairing screen, but without the
        // spinner or build label.
        RuntimeState.DeviceRevoked -> CenteredNotice("Device needs activation", modifier)
        is RuntimeState.FatalError -> CenteredNotice(state.message, modifier)
        is RuntimeState.Playing, is RuntimeState.OfflinePlaying -> Unit
    }
}

@Composable
private fun Playback(controller: DeviceRuntimeController, startPlan: PlaybackPlan, modifier: Modifier) {
    // Resolve the controller's freshest view of the starting plan once.
    val plan = remember { controller.freshPlan(startPlan) }
    PlaybackScreen(
        items = plan.items,
        tokenProvider = remember(controller) { { controller.tokenProvider() } },
        authRefresh = remember(controller) {
            {
                // This when is used as a value, so it must cover every AuthResult. A new result
                // value will not compile until it is mapped here.
                when (controller.refreshNow()) {
                    AuthResult.OK -> AuthOutcome.OK
                    AuthResult.TRANSIENT -> AuthOutcome.TRANSIENT
                    AuthResult.TERMINAL -> AuthOutcome.TERMINAL
                }
            }
        },
        onTerminalAuthFailure = remember(controller) { { controller.onTerminalAuthFailure() } },
        publicationId = plan.publicationId,
        screenId = plan.screenId,
        versionNo = plan.versionNo,
        packageHash = plan.packageHash,
        effectiveToMs = plan.effectiveToMs,
        tokenTtlSeconds = plan.accessTokenTtlSeconds,
        heartbeatIntervalSeconds = 30,
        commandsPollIntervalSeconds = 15,
        packagePollIntervalSeconds = plan.packagePollIntervalSeconds,
        refreshPackage = remember(controller) { { controller.packageRefresher.refresh() } },
        // Nothing to do when playback goes idle.
        onIdle = remember { {} },
        modifier = modifier,
    )
}

// Pairing screen: the logo, then either the pairing code with a spinner or a
// spinner with the activation notice, and the build label at the bottom.
@Composable
private fun PairingView(pairingCode: String?, registrationId: String?, modifier: Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(evvirixNeutral)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EvvirixLogo(modifier = Modifier.padding(bottom = 32.dp))
        // `registrationId` is intentionally not displayed; only the pairing
        // code and the build label are shown.
        if (pairingCode != null) {
            Text(
                text = "Waiting for activation",
                style = MaterialTheme.typography.titleMedium,
                color = evvirixOnDark,
                textAlign = TextAlign.Center,
            )
            Text(
                text = pairingCode,
                modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
                fontSize = 64.sp,
                color = evvirixPrimary,
                textAlign = TextAlign.Center,
            )
            CircularProgressIndicator(color = evvirixPrimary)
        } else {
            CircularProgressIndicator(color = evvirixPrimary)
            Text(
                text = "Device needs activation",
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = evvirixOnDark,
                textAlign = TextAlign.Center,
            )
        }
        // Product and build label, dimmed.
        Text(
            text = appVersionLabel(),
            modifier = Modifier.padding(top = 32.dp),
            style = MaterialTheme.typography.bodySmall,
            color = evvirixOnDark.copy(alpha = 0.6f),
            textAlign = TextAlign.Center,
        )
    }
}

// The label the player identifies itself with on the waiting screen.
fun appVersionLabel(): String =
    "DOOHNAV Player ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

// Used by the revoked and fatal paths: logo + one line of text on the neutral
// background.
@Composable
private fun CenteredNotice(message: String, modifier: Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(evvirixNeutral)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 200 dp wide, narrower than the pairing screen logo, which keeps the default width.
        EvvirixLogo(modifier = Modifier.padding(bottom = 24.dp), widthDp = 200)
        Text(
            text = message,
            style = MaterialTheme.typography.titleMedium,
            color = evvirixOnDark,
            textAlign = TextAlign.Center,
        )
    }
}
