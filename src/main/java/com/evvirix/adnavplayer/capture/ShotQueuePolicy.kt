package com.evvirix.adnavplayer.capture

import kotlin.math.max
import kotlin.math.min

/**
 * Чистая (без android/io) политика очереди выгрузки скринов: бюджет [MAX_ITEMS]/[MAX_AGE_MS]
 * с удалением самых старых, порядок выгрузки, ужатие по [targetSize] и решение по коду ответа.
 */
object ShotQueuePolicy {

    /** Потолок очереди; сверх него удаляются самые старые записи. */
    const val MAX_ITEMS = 50
    /** Записи старше этого возраста удаляются. */
    const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
    const val MAX_BYTES = 409600

    data class Entry(val id: String, val capturedAtMs: Long)

    /**
     * id записей к удалению среди [entries]: истёкшие сроком (старше [maxAgeMs]),
     * затем самые старые сверх [maxItems] (по времени, при равенстве — по id).
     */
    fun toDelete(
        entries: List<Entry>, nowMs: Long,
        maxItems: Int = MAX_ITEMS, maxAgeMs: Long = MAX_AGE_MS,
    ): Set<String> {
        val out = LinkedHashSet<String>()
        val alive = ArrayList<Entry>()
        for (e in entries) {
            // The test is strictly greater, so an entry exactly MAX_AGE_MS old stays. A future
            // timestamp gives a negative age and stays too.
            if (nowMs - e.capturedAtMs > maxAgeMs) out.add(e.id) else alive.add(e)
        }
        /**
         * Example: 53 live entries with maxItems 50 removes the 3 oldest.
         */
        if (alive.size > maxItems) {
            alive.sortedWith(compareBy<Entry> { it.capturedAtMs }.thenBy { it.id })
                .take(alive.size - maxItems)
                .forEach { out.add(it.id) }
        }
        return out
    }

    /** Детерминированный порядок выгрузки: старые первые, при равенстве — по id. */
    fun uploadOrder(entries: List<Entry>): List<Entry> =
        entries.sortedWith(compareBy<Entry> { it.capturedAtMs }.thenBy { it.id })

    /** Размер после ужатия: длинная сторона ≤ [MAX_H_PORTRAIT] для книжной и ≤ [MAX_W] для альбомной. */
    const val MAX_W = 960
    const val MAX_H_PORTRAIT = 1280

    fun targetSize(w: Int, h: Int): Pair<Int, Int> {
        if (w <= 0 || h <= 0) return w to h
        // Only h > w counts as portrait; square uses MAX_W. 1080x1920 becomes 720x1280 (scale
        // 0.667). 1920x1080 becomes 960x540 (scale 0.5).
        val maxSide = if (h > w) MAX_H_PORTRAIT.toDouble() else MAX_W.toDouble()
        val scale = min(1.0, maxSide / max(w, h))
        if (scale >= 1.0) return w to h   // меньше лимита не апскейлим
        // coerceAtLeast keeps a very thin image from rounding to 0.
        return Math.round(w * scale).toInt().coerceAtLeast(1) to
            Math.round(h * scale).toInt().coerceAtLeast(1)
    }

    /** Пиксели [under], чей RGB совпадает с [key], заменяются непрозрачными пикселями [video]. IN-PLACE: приёмник = [under]. */
    fun mergeByKey(under: IntArray, video: IntArray, key: Int) {
        val col = key and 0xFF_FFFF
        // The alpha of under is ignored when matching, and the copied pixel is forced opaque.
        // video must be at least as long as under.
        for (i in under.indices) if (under[i] and 0xFF_FFFF == col) under[i] = video[i] or 0xFF_000000.toInt()
    }

    /** Недопустимые символы → «_», длина не больше 64, пустой результат → «_». */
    private val CLIENT_REF_BAD = Regex("[^A-Za-z0-9._:-]")
    /** Each bad character becomes one '_'. */
    fun clientRef(queueId: String): String = queueId.replace(CLIENT_REF_BAD, "_").take(64).ifEmpty { "_" }

    /** Решение по коду upload: 200/201 — доставлено, 422 — отбросить, остальное — повторить позже. */
    enum class Verdict { DONE, DROP, RETRY_LATER }
    /**
     * Other 2xx codes and -1 (network error) fall through to a retry.
     */
    fun verdict(code: Int): Verdict = when (code) {
        200, 201 -> Verdict.DONE
        422      -> Verdict.DROP
        else     -> Verdict.RETRY_LATER
    }
}
