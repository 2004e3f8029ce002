/*
 * Logs the screen's pixel size and density under the playback screen's tag.
 */
package com.evvirix.adnavplayer.ui

import android.util.Log

private fun logCanvasSize(screenW: Int, screenH: Int, density: Float) {
    Log.i(
        "PlaybackScreen",
        "canvas ${screenW}x${screenH}px · density $density · widgets over video (TextureView)",
    )
}
