package com.evvirix.adnavplayer.playback

/** One screen's feeds as last fetched at [fetchedAt] (epoch ms); a section the feed lacks is null or empty. */
data class FeedSnapshot(
    val weather: WeatherData?,
    val currency: CurrencyData?,
    val news: List<NewsItem>,
    val fetchedAt: Long,
) {
    /** The current weather as variant tags ([PlaybackItem.resolveVariant]); null when unknown. */
    fun weatherTags(): Set<String>? = weather?.now?.condition?.let { setOf(it.tag) }
}
