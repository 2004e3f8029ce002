package com.evvirix.adnavplayer.technician

/**
 * Детектор тройного тапа в зоне левого нижнего угла в окне [WINDOW_MS] длиной не менее [TAPS] тапов.
 * Чистая логика: вход (время, координаты, размер окна), выход — true, когда серия собрана.
 * Сбрасывается, если тап пришёл не в зону.
 */
class TripleTapDetector {
    private val times = ArrayList<Long>(TAPS)

    fun onTap(nowMs: Long, x: Float, y: Float, width: Int, height: Int): Boolean {
        if (inZone(x, y, width, height).not()) {
            times.clear()
            return false
        }
        // Тапы за пределами окна охвата или из будущего не считаются.
        times.removeAll { nowMs - it > WINDOW_MS || it > nowMs }
        times.add(nowMs)
        if (times.size < TAPS) return false

        times.clear()
        return true
    }

    companion object {
        /** Сколько тапов подряд нужно для срабатывания. */
        const val TAPS = 3

        /** Окно, в которое должны уложиться тапы. */
        const val WINDOW_MS = 2_000L

        /** Размер зоны = max(доля экрана, фикс. мин. px). */
        const val ZONE_FRACTION = 0.15f
        const val ZONE_MIN_PX = 120f

        /**
         * Width 1080 gives 162 px, and 600 gives 120 px (the minimum). A side of 100 is capped to
         * 100, so the zone never exceeds the screen.
         */
        fun zoneSize(side: Int): Float =
            maxOf(side * ZONE_FRACTION, ZONE_MIN_PX).coerceAtMost(side.toFloat())

        /** x, y в системе координат touch-события (0,0 — левый верх); зона — левый нижний угол. */
        fun inZone(x: Float, y: Float, width: Int, height: Int): Boolean {
            // A zero-sized window never matches, so every tap resets the series.
            if (width <= 0 || height <= 0) return false
            // The bounds are inclusive, so taps exactly on the zone edge count.
            return x in 0f..zoneSize(width) && y <= height && y >= height - zoneSize(height)
        }
    }
}
