/*
 * Lays out a multi-screen output and supplies the content for its extra screens. OutputFrame
 * scales the plan's output canvas to the available pixels, with each axis scaled separately, and
 * places one SegmentBox per placement at that segment's destination rect. SegmentBox composes a
 * screen at its own canvas size, then rotates, scales and translates it about the top-left corner
 * and clips it to the segment. ExtraScreen retries that screen's own package refresher until a
 * package is applied, then plays it without sound through PlaybackScreen. Until a package is
 * applied, EmptyScreen shows the configured idle promo or a dimmed logo.
 */
package com.evvirix.adnavplayer.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Constraints
import com.evvirix.adnavplayer.playback.IdlePromo
import com.evvirix.adnavplayer.playback.OutputPlan
import com.evvirix.adnavplayer.playback.PlaybackListBuilder
import com.evvirix.adnavplayer.playback.ScreenPlacement
import com.evvirix.adnavplayer.runtime.AuthResult
import com.evvirix.adnavplayer.runtime.DeviceRuntimeController
import com.evvirix.adnavplayer.runtime.DeviceSettingsStore
import com.evvirix.adnavplayer.runtime.PackageRefreshResult
import com.evvirix.adnavplayer.ui.widgets.LocalScreenAudioAllowed
import kotlinx.coroutines.delay

private const val TAG = "MultiScreen"

// retry interval while an extra screen has no package yet
private const val EXTRA_FIRST_PACKAGE_RETRY_MS = 30_000L

/**
 * Renders the output canvas scaled to the available space (each axis scaled on its own) and places
 * every screen's segment at its destination rect within the canvas.
 */
@Composable
fun OutputFrame(
    plan: OutputPlan,
    modifier: Modifier = Modifier,
    content: @Composable (ScreenPlacement) -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxSize().background(Color.Black)) {
        // scale factors from the output canvas size to the available pixels
        val sx = constraints.maxWidth.toFloat() / plan.outputW
        val sy = constraints.maxHeight.toFloat() / plan.outputH
        Layout(
            content = {
                for (placement in plan.placements) {
                    // keyed by screen so each screen keeps its own composition when placements change
                    key(placement.screenId) {
                        SegmentBox(placement) { content(placement) }
                    }
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // With the origin at the top-left, a canvas point (x, y) lands at (x*sx,
                    // y*sy), so the scaled canvas stays anchored at the frame's corner.
                    transformOrigin = TransformOrigin(0f, 0f)
                    scaleX = sx
                    scaleY = sy
                },
        ) { measurables, layoutConstraints ->
            val placeables = measurables.mapIndexed { index, measurable ->
                val segment = plan.placements[index].segment
                // Measurables arrive in the same order the content loop emitted them, one per
                // placement, so the index pairs each one with its own segment. Sizes and positions
                // are in canvas units; the graphicsLayer scale above turns them into screen
                // pixels.
                measurable.measure(Constraints.fixed(segment.dstW, segment.dstH))
            }
            // Child positions use canvas coordinates as given, with no scaling applied at this
            // stage.
            layout(layoutConstraints.maxWidth, layoutConstraints.maxHeight) {
                placeables.forEachIndexed { index, placeable ->
                    val segment = plan.placements[index].segment
                    placeable.place(segment.dstX, segment.dstY)
                }
            }
        }
    }
}

// One segment: composes the screen at its canvas size and applies the segment transform
// (pivot at the top-left), clipped to the segment's bounds.
@Composable
private fun SegmentBox(p: ScreenPlacement, content: @Composable () -> Unit) {
    val t = p.segment.transform
    Layout(
        content = {
            Box(Modifier.fillMaxSize()) {
                content()
            }
        },
        modifier = Modifier.clipToBounds(),
    ) { measurables, constraints ->
        val placeable = measurables.first().measure(Constraints.fixed(p.canvasW, p.canvasH))
        // The box reports the fixed dstW x dstH size from its parent, while the child was measured
        // at canvasW x canvasH. clipToBounds cuts off whatever the transform leaves outside the
        // segment rect.
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeable.placeWithLayer(0, 0) {
                transformOrigin = TransformOrigin(0f, 0f)
                // The layer rotates and scales about the top-left corner, then translates. With
                // rotationDeg 90, the point (0, canvasH) moves to (-canvasH, 0), so a translateX
                // of canvasH brings the rotated content back into view.
                rotationZ = t.rotationDeg.toFloat()
                scaleX = t.scaleX.toFloat()
                scaleY = t.scaleY.toFloat()
                translationX = t.translateX.toFloat()
                translationY = t.translateY.toFloat()
            }
        }
    }
}

/** An extra screen: plays its own package once one is applied, otherwise shows the idle screen. */
@Composable
fun ExtraScreen(controller: DeviceRuntimeController, placement: ScreenPlacement, modifier: Modifier = Modifier) {
    val screenId = placement.screenId
    // Both remembers are keyed by screenId, so a different screen gets its own extra-screen object
    // and a fresh applied state.
    val extra = remember(screenId) { controller.extraScreen(screenId) }
    // Seeded with the currently valid package, so a screen that already has one plays at once and
    // the fetch loop never runs.
    val applied = remember(screenId) { mutableStateOf(extra.validApplied()) }

    // each extra screen fetches its own package until one is applied
    LaunchedEffect(screenId) {
        // The loop ends once a package is applied. Changing screenId or leaving the composition
        // cancels the effect, including a pending delay.
        while (applied.value == null) {
            when (val r = extra.refresher.refresh()) {
                is PackageRefreshResult.Applied -> applied.value = r.applied
                // Auth-type failures trigger a controller token refresh, and only a TERMINAL
                // result escalates. OK and TRANSIENT just fall through to the retry wait.
                PackageRefreshResult.Unauthorized,
                PackageRefreshResult.ScopeMissing,
                -> if (controller.refreshNow() == AuthResult.TERMINAL) controller.onTerminalAuthFailure()
                else -> Log.i(TAG, "screen ${placement.screenId.takeLast(8)}: no package yet ($r)")
            }
            // After a successful apply the delay is skipped and the loop exits immediately. Any
            // other result waits 30 s before the next attempt.
            if (applied.value == null) delay(EXTRA_FIRST_PACKAGE_RETRY_MS)
        }
    }

    // Nothing in this function sets applied back to null, so once a screen starts playing it never
    // returns to the empty screen here.
    applied.value?.let { a ->
        // extra screens play without sound
        CompositionLocalProvider(
            LocalScreenAudioAllowed provides false,
        ) {
            // The playback list is built from the applied package. Later package refreshes go only
            // through this screen's own refresher.
            PlaybackScreen(
                items = PlaybackListBuilder.fromApplied(a),
                tokenProvider = controller::tokenProvider,
                authRefresh = {
                    when (controller.refreshNow()) {
                        // Maps the controller's auth results one-to-one onto the outcomes
                        // PlaybackScreen expects.
                        AuthResult.OK -> AuthOutcome.OK
                        AuthResult.TRANSIENT -> AuthOutcome.TRANSIENT
                        AuthResult.TERMINAL -> AuthOutcome.TERMINAL
                    }
                },
                onTerminalAuthFailure = controller::onTerminalAuthFailure,
                publicationId = a.publicationId,
                screenId = placement.screenId,
                versionNo = a.versionNo,
                packageHash = a.packageHash,
                effectiveToMs = a.effectiveToMs,
                packagePollIntervalSeconds = controller.packagePollIntervalSeconds(),
                refreshPackage = {
                    // only this screen's own refresher
                    extra.refresher.refresh()
                },
                onIdle = {},
                modifier = modifier,
                extra = ExtraScreenRole(placement.screenId, placement.timezone),
            )
        }
    } ?: EmptyScreen(modifier)
}

// Shown while a screen has no package: the configured idle promo, otherwise the dimmed logo on black.
@Composable
private fun EmptyScreen(modifier: Modifier) {
    val context = LocalContext.current
    // Not keyed, so the store is looked up once for as long as this composable stays composed.
    val store = remember { DeviceSettingsStore.get(context) }
    val config = store.config.collectAsState().value
    // The promo is rebuilt only when the collected config changes, and a null config passes a null
    // idle promo.
    val promo = remember(config) { IdlePromo.from(config?.idlePromo) }
    // A null promo, whether from missing config or from IdlePromo.from, falls back to the logo on
    // black.
    if (promo != null) {
        IdlePromoScreen(promo, modifier.fillMaxSize())
    } else {
        Box(modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            EvvirixLogo(Modifier.alpha(0.35f), widthDp = 220)
        }
    }
}
