package com.evvirix.adnavplayer.ui

/**
 * Единица размера инженерной таблицы. Всё считается от [rowPx] — высоты строки, которая
 * посчитана через коэффициент высоты экрана.
 */
internal class TechSizes(canvasW: Int, canvasH: Int) {

    /** Высота строки — ось таблицы. */
    val rowPx = (canvasH * 0.14f).coerceIn(28f, 150f)
    /**
     * At height 1080, rowPx clamps 151.2 to 150, giving title 45, details 30 and padding 24.
     */
    val titlePx = rowPx * 0.30f
    val detailsPx = rowPx * 0.20f
    val padPx = rowPx * 0.16f

    /** Вторая строка детали только там, где есть вертикальное место. */
    val twoLines = rowPx >= 56f

    /** Узкий экран. */
    val narrow = canvasW < rowPx * 7f

    /**
     * Based on canvas height, not rowPx.
     */
    val backPx = (canvasH * 0.07f).coerceIn(20f, 64f)
}
