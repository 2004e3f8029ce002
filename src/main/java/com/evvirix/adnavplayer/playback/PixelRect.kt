package com.evvirix.adnavplayer.playback

// Rectangle in whole pixels.
data class PixelRect(val left: Int, val top: Int, val width: Int, val height: Int)
