package com.evvirix.adnavplayer.runtime

/**
 * Простейшая видимость приложения: флаг resumed и моменты последнего показа/скрытия.
 * [hiddenSince] позволяет узнать, уходило ли приложение в фон после заданного момента.
 */
object AppVisibility {
    @Volatile
    var resumed: Boolean = false
        private set

    @Volatile
    var lastHiddenAtMs: Long = 0L
        private set

    @Volatile
    var lastShownAtMs: Long = 0L
        private set

    fun onResumed(nowMs: Long = System.currentTimeMillis()) {
        resumed = true
        lastShownAtMs = nowMs
    }

    fun onPaused(nowMs: Long = System.currentTimeMillis()) {
        resumed = false
        lastHiddenAtMs = nowMs
    }

    /**
     * Paused at 1000 and resumed later: hiddenSince(1000) is true, hiddenSince(1001) is false.
     */
    fun hiddenSince(startedAtMs: Long): Boolean = !resumed || lastHiddenAtMs >= startedAtMs
}
