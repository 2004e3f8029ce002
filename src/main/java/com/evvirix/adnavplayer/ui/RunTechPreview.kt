/*
 * Plays technician previews in a child coroutine while technician mode is open, then stops
 * collecting once it closes.
 */
package com.evvirix.adnavplayer.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.evvirix.adnavplayer.technician.TechnicianClip
import com.evvirix.adnavplayer.technician.TechnicianMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runTechPreview(
    techPreview: MutableState<TechnicianClip?>,
    exoPlayer: ExoPlayer,
    techPreviewError: MutableState<Boolean>,
) {
    // Launched in the receiver scope so that collection runs alongside the wait below.
    val previewJob = launch { collectTechPreviews(techPreview, exoPlayer, techPreviewError) }
    // Suspend until technician mode closes.
    TechnicianMode.openedAtElapsedMs.first { it == null }
    // Cancelling ends collection only; the player itself is not stopped here.
    previewJob.cancel()
}
