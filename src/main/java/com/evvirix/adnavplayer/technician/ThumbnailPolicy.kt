package com.evvirix.adnavplayer.technician

import java.security.MessageDigest

/**
 * Чистая политика миниатюр: кандидаты таймкодов, ключ кэша, выбор к удалению.
 */
object ThumbnailPolicy {

    const val MAX_SIDE_PX = 240
    const val DISK_LIMIT = 120

    /**
     * Кандидаты таймкодов (мс), от лучшего к запасным.
     * Формулы берут доли от [durationMs]; все таймкоды зажаты в [0; duration-100].
     */
    fun candidateTimesMs(durationMs: Long?): List<Long> {
        // A missing or non-positive duration gets fixed times, which are not clamped, since there
        // is no end to clamp to.
        if (durationMs == null || durationMs <= 0) return listOf(1_000L, 3_000L, 6_000L)
        // Floored at 0, so for clips under 100 ms every candidate becomes 0 and collapses to one
        // after distinct().
        val max = (durationMs - 100L).coerceAtLeast(0L)
        return listOf(
            maxOf(1_000L, durationMs / 10),
            durationMs * 3 / 10,
            durationMs / 2,
            durationMs * 3 / 4,
        )
            .map { it.coerceIn(0L, max) }
            .distinct()
            // Первый кандидат главный; из остальных остаются только те, что позже него.
            .let { list ->
                val head = list.first()
                // For 500 ms: max is 400; candidates 400, 150, 250 and 375 all fall below the
                // head, leaving only [400].
                listOf(head) + list.drop(1).filter { it > head }
            }
    }

    fun cacheKey(path: String, sizeBytes: Long, modifiedMs: Long): String {
        val sha = MessageDigest.getInstance("SHA-1")
        val raw = "$path|$sizeBytes|$modifiedMs".toByteArray(Charsets.UTF_8)
        // Two hex digits per byte, so the key is always 40 characters.
        return sha.digest(raw).joinToString("") { "%02x".format(it) }
    }

    /**
     * Возвращает имена файлов для удаления, если их больше [limit].
     * Сортировка по второму значению пары по убыванию (самые свежие сохраняются); лишние — к удалению.
     */
    fun toEvict(files: List<Pair<String, Long>>, limit: Int = DISK_LIMIT): List<String> {
        // A negative limit counts as 0, so every file is evicted. The sort is stable, so equal
        // values keep their input order.
        return files
            .sortedByDescending { it.second }
            .drop(limit.coerceAtLeast(0))
            .map { it.first }
    }
}
