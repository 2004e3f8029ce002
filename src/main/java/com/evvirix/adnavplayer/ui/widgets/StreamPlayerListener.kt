/*
 * Maps player callbacks onto Compose state: playback starting sets playing true, while an error or
 * the stream ending sets it false and raises attempt by one.
 */
package com.evvirix.adnavplayer.ui.widgets

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/** Ретрай стрима без кнопок: ошибка плеера или конец стрима → сброс [playing] и новая попытка через [attempt]. */
internal class StreamPlayerListener(
	private val playing: MutableState<Boolean>,
	private val attempt: MutableIntState,
) : Player.Listener {

	override fun onIsPlayingChanged(isPlaying: Boolean) {
		// Only the true edge is recorded, so pausing never clears playing; only an error or the
		// stream ending does.
		if (isPlaying) playing.value = true
	}

	override fun onPlayerError(error: PlaybackException) {
		Log.w("MediaWidgets", "stream error ${error.errorCodeName} — retry in 30s")
		playing.value = false; attempt.intValue++
	}

	override fun onPlaybackStateChanged(playbackState: Int) {
		if (playbackState == Player.STATE_ENDED) {
			playing.value = false; attempt.intValue++
		}
	}
}
