package com.evvirix.adnavplayer.ui

import com.evvirix.adnavplayer.playback.PlaybackItem

/** Изменяемое состояние планировщика. */
internal class SchedulerEngine {
    val playedSlotKeys = mutableSetOf<String>()
    var currentItem: PlaybackItem? = null
    var itemToken = 0
    var adsExpiredLogged = false
    var startedAtMs = 0L        // когда текущий слот начал воспроизведение
    var startedElapsedMs = 0L   // монотонное время начала воспроизведения
    var durationChecked = false
    var playingObserved = false // воспроизведение наблюдалось хотя бы раз
    var errorReason: String? = null
    var fillerErrorStreak = 0   // подряд идущие ошибки филлера
    var rotationCursor = 0      // указатель ротации
    var windowStartMs = 0L

    /**
     * После обновления пакета: сброс флагов и счётчика ошибок филлера. Only these three reset on a
     * package swap; played slot keys, the rotation cursor, the current item and the timing fields
     * carry over.
     */
    fun onPackageSwapped() {
        adsExpiredLogged = false
        fillerErrorStreak = 0
        durationChecked = false
    }
}
