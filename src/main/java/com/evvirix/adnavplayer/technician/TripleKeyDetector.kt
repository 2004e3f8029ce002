package com.evvirix.adnavplayer.technician

/**
 * Детектор тройного нажатия клавиши-триггера в окне [WINDOW_MS] с минимум
 * [PRESSES] нажатиями.
 */
class TripleKeyDetector {
    private val times = ArrayList<Long>(PRESSES)

    /**
     * Регистрирует нажатие [isTriggerKey] в [nowMs] и возвращает true, когда собрано
     * [PRESSES] триггерных нажатий внутри [WINDOW_MS]. Нетриггерное
     * нажатие сбрасывает серию.
     */
    fun onKeyDown(nowMs: Long, isTriggerKey: Boolean): Boolean {
        if (!isTriggerKey) {
            times.clear()
            return false
        }

        // Presses later than nowMs (a clock that moved back) are dropped too, so they cannot count
        // toward the series.
        times.removeAll { nowMs - it > WINDOW_MS || it > nowMs }
        times.add(nowMs)
        if (times.size < PRESSES) return false
        // Cleared after firing, so a fourth quick press starts a new series instead of firing
        // again.
        times.clear()
        return true
    }

    fun reset() {
        times.clear()
    }

    companion object {
        const val PRESSES = 3
        const val WINDOW_MS = 2_000L
    }
}
