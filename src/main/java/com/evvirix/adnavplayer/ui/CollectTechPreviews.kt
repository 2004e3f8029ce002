/*
 * Plays the technician clip chosen for preview on the given player whenever that choice changes.
 */
package com.evvirix.adnavplayer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.media3.exoplayer.ExoPlayer

import com.evvirix.adnavplayer.technician.TechnicianClip

internal suspend fun collectTechPreviews(
    techPreview: MutableState<TechnicianClip?>,
    exoPlayer: ExoPlayer,
    techPreviewError: MutableState<Boolean>,
) {
    // snapshotFlow emits the current clip first, then each later distinct value, including null.
    snapshotFlow { techPreview.value }
        .collect(TechPreviewCollector(exoPlayer, techPreviewError))
}
