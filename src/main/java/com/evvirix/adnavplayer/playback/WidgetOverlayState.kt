package com.evvirix.adnavplayer.playback

/**
 * Состояние оверлея-виджета поверх тела сцены (видео/лист).
 */
sealed interface WidgetOverlayState {
    /** Виджет выключен. */
    data object None : WidgetOverlayState

    /** Маленькие часы. `position` задаёт верх/низ. */
    data class Clock(val position: WidgetPosition) : WidgetOverlayState

    /** Бегущая строка. `text` — произвольный, уже обрезанный парсером; `position` — верх/низ. */
    data class Ticker(val position: WidgetPosition, val text: String) : WidgetOverlayState
}
