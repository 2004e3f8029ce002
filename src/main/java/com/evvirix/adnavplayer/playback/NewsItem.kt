package com.evvirix.adnavplayer.playback

/** One headline of the news feed. */
data class NewsItem(val title: String)
