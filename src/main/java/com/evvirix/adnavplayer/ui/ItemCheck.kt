package com.evvirix.adnavplayer.ui

// Данные одной позиции для проверки.
internal data class ItemCheck(
    val position: Int,
    val playlistItemId: String?,
    val bookingId: String?,
    val contentVersionId: String,
    val widgetLabel: String,
    val itemType: String? = null,
    val startOffsetMs: Int? = null,
)
