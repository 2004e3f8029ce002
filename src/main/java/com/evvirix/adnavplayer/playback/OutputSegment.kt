/*
 * Places a source rectangle on one screen at dstX/dstY with a rotation and an optional mirror
 * flip, and maps source points into segment or screen coordinates.
 */
package com.evvirix.adnavplayer.playback

data class OutputSegment(
    val screenId: String,
    val srcX: Int,
    val srcY: Int,
    val srcW: Int,
    val srcH: Int,
    val dstX: Int,
    val dstY: Int,
    val rotation: Int,
    val flip: OutputFlip,
) {
    private val swapped: Boolean get() = rotation == 90 || rotation == 270

    val dstW: Int get() = if (swapped) srcH else srcW
    val dstH: Int get() = if (swapped) srcW else srcH

    /**
     * Mirrors within the source rectangle before rotating; for rotation 90, srcW 100, srcH 50, the
     * source corner (srcX, srcY) lands at (50, 0). Other rotation values pass through unrotated.
     */
    fun mapToSegment(x: Double, y: Double): Pair<Double, Double> {
        var px = x - srcX
        var py = y - srcY
        if (flip == OutputFlip.H) px = srcW - px
        if (flip == OutputFlip.V) py = srcH - py
        return when (rotation) {
            90 -> Pair(srcH - py, px)
            180 -> Pair(srcW - px, srcH - py)
            270 -> Pair(py, srcW - px)
            else -> Pair(px, py)
        }
    }

    fun mapToOutput(x: Double, y: Double) = mapToSegment(x, y).let { (sx, sy) ->
        Pair(sx + dstX, sy + dstY)
    }

    /**
     * The translation is where the source origin lands, truncated to whole pixels.
     */
    val transform: SegmentTransform get() {
        val (tx, ty) = mapToSegment(0.0, 0.0)
        return SegmentTransform(
            rotationDeg = rotation,
            scaleX = if (flip == OutputFlip.H) -1 else 1,
            scaleY = if (flip == OutputFlip.V) -1 else 1,
            translateX = tx.toInt(),
            translateY = ty.toInt(),
        )
    }
}
