package com.evvirix.adnavplayer.runtime

import kotlin.math.abs

/**
 * Грубая «почти-синхронизация» часов устройства с серверным временем.
 */
object ClockSync {
    /** Уже синхронизированный оффсет не меняем, если новый отличается меньше чем на две секунды. */
    const val RESYNC_MS = 2000L

    /** Оффсет по модулю меньше этого значения считаем нулевым — доверяем часам устройства. */
    const val TRUST_DEVICE_WITHIN_MS = 3000L

    /**
     * Решает новый оффсет `server = device + offset`. Чистая функция, так что математику
     * покрывают JVM-юнит-тесты.
     *
     * @param currentMs текущий оффсет.
     * @param synced    был ли хоть один успешный проход синхронизации.
     * @param diffMs    свежий оффсет.
     * @return прежний оффсет (уже синхронизировались и новый близок к нему), 0 (часы устройства
     *   близки к серверным) либо [diffMs].
     */
    fun nextOffset(currentMs: Long, synced: Boolean, diffMs: Long): Long = when {
        // Once synced, a change under 2 s keeps the current offset. For example, current 5000 and
        // diff 6500 gives 5000.
        synced && abs(diffMs - currentMs) < RESYNC_MS -> currentMs
        // Reached only otherwise. A diff of 2900 gives 0, while 3000 is kept.
        abs(diffMs) < TRUST_DEVICE_WITHIN_MS -> 0L
        else -> diffMs
    }
}
