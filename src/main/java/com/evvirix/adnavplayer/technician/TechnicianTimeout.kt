package com.evvirix.adnavplayer.technician

/**
 * Таймаут автозакрытия режима установщика: 5 минут.
 */
object TechnicianTimeout {
    const val AUTO_CLOSE_MS: Long = 5 * 60_000L

    /** Сколько осталось до автозакрытия; ноль — пора гасить экран. */
    fun remainingMs(openedAtMs: Long, nowMs: Long): Long =
        (AUTO_CLOSE_MS - (nowMs - openedAtMs)).coerceIn(0, AUTO_CLOSE_MS)

    /** Таймаут вышел. */
    fun expired(openedAtMs: Long, nowMs: Long): Boolean =
        remainingMs(openedAtMs, nowMs) == 0L
}
