package com.evvirix.adnavplayer.ui.widgets

import androidx.compose.ui.graphics.Color

/** Пара цветов значка: фон [bg] и текст [fg]. */
internal data class SignColors(val bg: Color, val fg: Color)
