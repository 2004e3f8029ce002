package com.evvirix.adnavplayer.playback

/** The weather feed: current weather, hourly and daily forecast, in the feed's order. */
data class WeatherData(
    val city: String?,
    val now: WeatherNow?,
    val hours: List<Hour>,
    val days: List<Day>,
) {
    /** One hour of the forecast; [label] as the feed sends it ("14:00"). */
    data class Hour(val label: String, val condition: WeatherCondition, val tempC: Double)

    /** One day of the forecast; [date] is YYYY-MM-DD. */
    data class Day(val date: String, val condition: WeatherCondition, val minC: Double, val maxC: Double)
}
