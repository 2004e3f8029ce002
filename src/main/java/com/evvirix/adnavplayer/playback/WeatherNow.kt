package com.evvirix.adnavplayer.playback

/** Текущая погода для оверлея. */
data class WeatherNow(
    /** Температура, °C. */
    val tempC: Double,
    /** Ощущается, °C; null — не пришло. */
    val feelsC: Double?,
    /** Семантика погоды для эмодзи/подписи. */
    val condition: WeatherCondition,
    /** Ветер, м/с; null — не пришло. */
    val windMs: Double?,
    /** Влажность, %; null — не пришло. */
    val humidity: Int?,
)
