package com.evvirix.adnavplayer.playback

/**
 * Размер индикатора статуса под область, в которой он рисуется: на полном экране — размеры по
 * умолчанию, в узкой области (сегмент мультиэкрана) точка, паддинг и текст уменьшаются
 * пропорционально, а на совсем узких текст прячется (textPx = null).
 */
object StatusBadgeSizing {
    /** Область от этой ширины (px) получает размеры по умолчанию. */
    const val FULL_WIDTH_PX = 1280
    /** Область от этой высоты (px) получает размеры по умолчанию. */
    const val FULL_HEIGHT_PX = 720
    /** Ниже этого множителя текст не показывается — только точка. */
    const val MIN_TEXT_SCALE = 0.5f
    /** Точка не меньше этого множителя от размера по умолчанию. */
    const val MIN_DOT_SCALE = 0.25f

    data class Size(val dotPx: Float, val paddingPx: Float, val textPx: Float?)

    fun compute(
        areaWidthPx: Int,
        areaHeightPx: Int,
        defaultDotPx: Float,
        defaultTextPx: Float,
        defaultPadPx: Float,
    ): Size {
        // The tighter axis decides: a 640x1080 strip gives min(0.5, 1) = 0.5.
        val scale = minOf(
            areaWidthPx.toFloat() / FULL_WIDTH_PX,
            areaHeightPx.toFloat() / FULL_HEIGHT_PX,
            1f,
        )
        return Size(
            dotPx = defaultDotPx * scale.coerceAtLeast(MIN_DOT_SCALE),
            paddingPx = defaultPadPx * scale.coerceAtLeast(MIN_DOT_SCALE),
            textPx = if (scale >= MIN_TEXT_SCALE) defaultTextPx * scale else null,
        )
    }
}
