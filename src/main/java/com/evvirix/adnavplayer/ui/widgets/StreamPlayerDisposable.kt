/*
 * Ends a Compose disposable effect by detaching the listener from the ExoPlayer and then releasing
 * the player.
 */
package com.evvirix.adnavplayer.ui.widgets

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class StreamPlayerDisposable(
	private val player: ExoPlayer,
	private val listener: Player.Listener,
) : DisposableEffectResult {

	override fun dispose() {
		player.removeListener(listener)
		player.release()
	}
}
