/*
 * Loads each previewed clip into the player. It clears the error flag and the current media, then,
 * for a clip, plays its local file: a still image is held for a fixed time and a video loops.
 */
package com.evvirix.adnavplayer.ui

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.evvirix.adnavplayer.capture.FrameQuality
import com.evvirix.adnavplayer.technician.TechnicianClip

import java.io.File

import kotlinx.coroutines.flow.FlowCollector

internal class TechPreviewCollector(
    private val exoPlayer: ExoPlayer,
    private val techPreviewError: MutableState<Boolean>,
) : FlowCollector<TechnicianClip?> {
    override suspend fun emit(value: TechnicianClip?) {
        techPreviewError.value = false
        // Stopping and clearing first leaves the player empty on null, and a new clip never queues
        // behind the old one.
        exoPlayer.stop(); exoPlayer.clearMediaItems()
        if (value != null) {
            val uri = Uri.fromFile(File(value.item.localPath))
            val still = FrameQuality.isStillImage(value.item.localPath)
            // An image shows once for its set duration; a video repeats until the next change.
            exoPlayer.repeatMode =
                if (still) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ONE
            // The image item is given a length of 300_000 ms, five minutes.
            exoPlayer.setMediaItem(
                if (still)
                    MediaItem.Builder().setUri(uri).setImageDurationMs(300_000L).build()
                else MediaItem.fromUri(uri),
            )
            exoPlayer.prepare(); exoPlayer.play()
        }
    }
}
