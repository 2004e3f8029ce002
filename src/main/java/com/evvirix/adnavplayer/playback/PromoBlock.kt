package com.evvirix.adnavplayer.playback

/** One text block of the idle promo, already broken into [lines], drawn at [sizePx]. */
data class PromoBlock(val lines: List<String>, val sizePx: Float)
