package com.evvirix.adnavplayer.playback

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Geometry of the idle promo in pixels: [compute] sizes everything from the screen's short side,
 * [fitToMeasure] shrinks and wraps the text to the measured width, and [burnInOffset] moves the
 * stack a little each minute.
 */
object IdlePromoLayout {
    /** Line height as a multiple of the text size. */
    const val LINE_HEIGHT = 1.15f
    /** Share of the width the text may take. */
    const val MAX_TEXT_WIDTH = 0.86f
    /** Burn-in radius as a share of the short side. */
    const val BURN_IN_SHARE = 0.015f

    data class Box(val widthPx: Float, val heightPx: Float)

    data class Geometry(
        val logo: Box?,
        val headline: PromoBlock,
        val divider: Box,
        val phone: PromoBlock,
        val note: PromoBlock?,
        val gapPx: Float,
        val lineHeight: Float,
    )

    fun compute(widthPx: Float, heightPx: Float, promo: IdlePromo, logoAspect: Float?): Geometry {
        val base = minOf(widthPx, heightPx)
        val logo = logoAspect?.takeIf { it > 0f }?.let { aspect ->
            // 14% of the short side tall, but never wider than 60% of the width.
            val w = minOf(base * 0.14f * aspect, widthPx * 0.6f)
            Box(w, w / aspect)
        }
        return Geometry(
            logo = logo,
            headline = PromoBlock(promo.headline.lines(), base * 0.08f),
            divider = Box(base * 0.18f, maxOf(2f, base * 0.008f)),
            phone = PromoBlock(promo.phone.lines(), base * 0.11f),
            note = promo.note?.let { PromoBlock(it.lines(), base * 0.045f) },
            gapPx = base * 0.035f,
            lineHeight = LINE_HEIGHT,
        )
    }

    /**
     * Shrinks each block until its widest word fits the text width, then wraps its lines at word
     * boundaries. [measure] gives the drawn width of a text at a size, bold or not.
     */
    fun fitToMeasure(
        coarse: Geometry,
        widthPx: Float,
        measure: (text: String, sizePx: Float, strong: Boolean) -> Float,
    ): Geometry {
        val maxW = widthPx * MAX_TEXT_WIDTH
        fun fit(block: PromoBlock, strong: Boolean): PromoBlock {
            val words = block.lines.flatMap { it.split(' ') }.filter { it.isNotEmpty() }
            val widest = words.maxOfOrNull { measure(it, block.sizePx, strong) } ?: 0f
            // Width grows with the size, so scaling by maxW / widest makes the widest word fit.
            val size = if (widest > maxW) block.sizePx * maxW / widest else block.sizePx
            val lines = block.lines.flatMap { line ->
                val out = mutableListOf<String>()
                var cur = ""
                for (word in line.split(' ').filter { it.isNotEmpty() }) {
                    val next = if (cur.isEmpty()) word else "$cur $word"
                    if (cur.isNotEmpty() && measure(next, size, strong) > maxW) {
                        out += cur
                        cur = word
                    } else cur = next
                }
                if (cur.isNotEmpty()) out += cur
                out
            }
            return PromoBlock(lines, size)
        }
        // The headline's typeface is already bold when the promo is; the phone is always bold.
        return coarse.copy(
            headline = fit(coarse.headline, false),
            phone = fit(coarse.phone, true),
            note = coarse.note?.let { fit(it, false) },
        )
    }

    /** Offset of the stack for this minute: eight points on a small circle, one step a minute. */
    fun burnInOffset(widthPx: Float, heightPx: Float, minute: Long): Pair<Int, Int> {
        val r = minOf(widthPx, heightPx) * BURN_IN_SHARE
        val angle = (minute % 8) * PI / 4
        return Pair((r * cos(angle)).roundToInt(), (r * sin(angle)).roundToInt())
    }
}
