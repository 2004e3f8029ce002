package com.evvirix.adnavplayer.capture

/**
 * Limits applied to one server booking record: frame count cap and minimum spacing between frames.
 */
data class BookingLimits(
    val perDay: Int,     // макс. кадров в одну серверную запись
    val minIntervalMs: Long, // мин. пауза между кадрами записи
)
