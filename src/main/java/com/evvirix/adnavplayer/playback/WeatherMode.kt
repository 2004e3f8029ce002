package com.evvirix.adnavplayer.playback

/** Что показывает виджет погоды: текущую погоду, почасовой или подневной прогноз. */
enum class WeatherMode { NOW, HOURS, DAYS }
