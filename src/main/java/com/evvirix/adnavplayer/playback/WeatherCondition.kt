package com.evvirix.adnavplayer.playback

/**
 * Семантика погоды: иконка и подпись [ru] виджета, тег для выбора вариантов креатива ([tag]).
 * В ленте приходит именем в нижнем регистре ("partly_cloudy").
 */
enum class WeatherCondition(val ru: String) {
    CLEAR("Ясно"),
    PARTLY_CLOUDY("Переменная облачность"),
    CLOUDY("Облачно"),
    FOG("Туман"),
    DRIZZLE("Морось"),
    RAIN("Дождь"),
    SNOW("Снег"),
    THUNDER("Гроза");

    /** The name the feed sends and the variants' `weather_tags` match. */
    val tag: String get() = name.lowercase()

    companion object {
        /** The condition named [raw] (any case), or null. */
        fun from(raw: String?): WeatherCondition? = entries.firstOrNull { it.tag == raw?.trim()?.lowercase() }
    }
}
