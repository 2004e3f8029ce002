package com.evvirix.adnavplayer.playback

/** How fast a ticker runs; sent as its name in lowercase ("normal"). */
enum class TickerSpeed(val dpPerSec: Float) { SLOW(40f), NORMAL(80f), FAST(140f) }
