/*
 * Tears down a screen's player when its Compose effect ends; only the main screen, with no extra
 * role, also clears NowPlaying.
 */
package com.evvirix.adnavplayer.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.evvirix.adnavplayer.runtime.NowPlaying

class PlaybackDisposable(
    private val extra: ExtraScreenRole?,
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
        override fun dispose() {
            // Only the main screen clears the global NowPlaying.
            if (extra == null) NowPlaying.clear()
            exoPlayer.removeListener(listener)
            // Released after the listener is removed, so the listener is detached before the
            // player shuts down.
            exoPlayer.release()
        }
    }
