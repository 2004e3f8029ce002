package com.evvirix.adnavplayer.capture

import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Оценка кадра (отбраковка и резкость) и dHash для дедупликации серии.
 *
 * Чистые функции над int[] ARGB, без Android-классов.
 */
object FrameQuality {
    /** Число кадров-кандидатов. */
    const val CANDIDATES = 4
    /** Сторона уменьшенного кадра для оценки резкости. */
    const val SCORE_SIDE = 64
    /** Сетка dHash: 9×8 → 8 сравнений × 8 строк = 64 бита. */
    const val HASH_W = 9
    const val HASH_H = 8
    /** Тайминги серии снимков, мс; TAIL_MS — хвост показа, не попадающий в серию. */
    const val BURST_MS = 2100L
    const val TAIL_MS = 1000L
    const val BURST_STEP_MS = 700L
    /** Чёрный кадр: максимальная яркость ниже порога. */
    private const val BLACK_MAX = 20.0
    /** Пересвеченный кадр: средняя яркость выше порога. */
    private const val WHITE_MEAN = 240.0
    /** Плоский кадр: ст. откл. яркости ниже порога. */
    private const val FLAT_STD = 6.0
    /**
     * Макс. hamming-дистанция (биты из 64), при которой два кадра считаются дублем.
     */
    const val DUPLICATE_DISTANCE = 8

    /**
     * Случайная задержка снимка, чтобы серия успела до хвоста показа;
     * без известной длительности — просто delayMs.
     */
    fun captureDelayMs(
        delayMs: Long,
        durationMs: Long?,
        burstMs: Long,
        random: Random = Random.Default,
    ): Long {
        // Unknown or non-positive duration means no randomization, so the fixed delay is used.
        if (durationMs == null || durationMs <= 0) return delayMs
        // Latest start that still lets the burst finish before the tail: 10000 - 1000 - 2100 =
        // 6900.
        val burstEnd = durationMs - TAIL_MS - burstMs
        // A show too short for any slack falls back to delayMs instead of an empty range.
        if (burstEnd <= delayMs) return delayMs
        // The upper bound is exclusive, so +1 lets burstEnd itself be picked.
        return random.nextLong(delayMs, burstEnd + 1)
    }

    /** Яркость Rec.601: 0.299R + 0.587G + 0.114B. */
    fun luma(argb: Int): Double {
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        return 0.299 * r + 0.587 * g + 0.114 * b
    }

    /**
     * Уменьшение блочным усреднением до tw x th сразу в яркость.
     */
    fun downscaleLuma(argb: IntArray, w: Int, h: Int, tw: Int, th: Int): DoubleArray {
        require(w > 0 && h > 0 && argb.size >= w * h) { "bad image ${w}x$h" }
        val out = DoubleArray(tw * th)
        for (ty in 0 until th) {
            val y0 = ty * h / th
            // maxOf keeps each block at least one pixel when the target is larger than the source,
            // so the divisor below is never zero.
            val y1 = maxOf(y0 + 1, (ty + 1) * h / th)
            for (tx in 0 until tw) {
                val x0 = tx * w / tw
                val x1 = maxOf(x0 + 1, (tx + 1) * w / tw)
                var sum = 0.0
                for (y in y0 until y1) {
                    val base = y * w
                    for (x in x0 until x1) sum += luma(argb[base + x])
                }
                out[ty * tw + tx] = sum / ((y1 - y0) * (x1 - x0))
            }
        }
        return out
    }

    /** Резкость кадра по яркости 64x64; null — кадр чёрный, пересвеченный или плоский. */
    fun score(argb: IntArray, w: Int, h: Int): Double? {
        val side = SCORE_SIDE
        val y = downscaleLuma(argb, w, h, side, side)
        val n = y.size
        var sum = 0.0
        var maxV = 0.0
        for (v in y) { sum += v; if (v > maxV) maxV = v }
        val mean = sum / n
        // Black and overexposed frames are rejected before the variance is computed.
        if (maxV < BLACK_MAX || mean > WHITE_MEAN) return null
        var variance = 0.0
        for (v in y) { val d = v - mean; variance += d * d }
        val sdLuma = sqrt(variance / n)
        if (sdLuma < FLAT_STD) return null
        var acc = 0.0
        var pairs = 0
        for (yy in 0 until side - 1) {
            for (xx in 0 until side - 1) {
                val i = yy * side + xx
                // Only right and down neighbours are compared. The last row and column are skipped
                // so i+1 and i+side stay in bounds, giving 63*63 = 3969 pairs.
                acc += abs(y[i + 1] - y[i]) + abs(y[i + side] - y[i])
                pairs++
            }
        }
        // Mean gradient plus half the luma spread, so contrast adds to edge sharpness.
        return acc / pairs + sdLuma * 0.5
    }

    /**
     * 64-битный dHash: по сетке 9×8 сравниваются соседние по горизонтали ячейки;
     * бит i = row*8+col ставится, если левая ячейка ярче правой.
     */
    fun dHash(argb: IntArray, w: Int, h: Int): Long {
        val g = downscaleLuma(argb, w, h, HASH_W, HASH_H)
        var hash = 0L
        var bit = 0
        for (row in 0 until HASH_H) {
            for (col in 0 until HASH_W - 1) {
                val a = g[row * HASH_W + col]
                val b = g[row * HASH_W + col + 1]
                // Bit order is row*8+col. Changing it breaks comparison with stored hashes.
                if (a > b) hash = hash or (1L shl bit)
                bit++
            }
        }
        return hash
    }

    /**
     * Полная оценка одного кадра: отбраковка (null) + резкость + dHash.
     */
    fun evaluate(argb: IntArray, w: Int, h: Int): Candidate? {
        val sc = score(argb, w, h) ?: return null
        return Candidate(sc, dHash(argb, w, h))
    }

    /**
     * Расстояние Хэмминга (кол-во различающихся бит) между двумя хэшами.
     */
    fun hamming(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)

    /**
     * Дубль = слишком близок (по Хэммингу) к уже отосланному кадру.
     */
    fun isDuplicate(hash: Long, lastSent: Long?): Boolean =
        lastSent != null && hamming(hash, lastSent) <= DUPLICATE_DISTANCE

    /** индекс лучшего не-дублирующего кандидата (иначе лучшего вообще; null = нет кандидатов) */
    fun choose(candidates: List<Candidate?>, lastSent: Long?): Int? {
        val ranked = candidates.withIndex()
            .filter { it.value != null }
            .sortedByDescending { it.value!!.score }
        if (ranked.isEmpty()) return null
        // берём лучший не-дублирующий кадр; все дубли → шлём лучший из дублей (не пропускаем показ)
        return (ranked.firstOrNull { !isDuplicate(it.value!!.hash, lastSent) }
            ?: ranked.first()).index
    }

    data class Candidate(val score: Double, val hash: Long)

    /** Расширения статичных картинок. */
    private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")

    /** Ресурс по localPath — картинка, а не видео. */
    fun isStillImage(localPath: String): Boolean {
        /**
         * The extension is taken from the last path segment only, so dots in directory names are
         * ignored. A name with no dot gives false.
         */
        val ext = localPath.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return ext in IMAGE_EXT
    }

    /** Хэш в hex-строку и обратно; некорректная строка → null. */
    fun encodeHash(hash: Long): String = java.lang.Long.toHexString(hash)
    /**
     * parseUnsignedLong accepts the 16-digit form that toHexString emits for negative hashes.
     * parseLong would reject it.
     */
    fun decodeHash(raw: String?): Long? = raw?.runCatching { java.lang.Long.parseUnsignedLong(this, 16) }?.getOrNull()
}
