package com.evvirix.adnavplayer.playback

/**
 * Преобразование точек кадра сегмента: сначала масштаб, затем поворот на [rotationDeg]
 * (0/90/180/270), затем сдвиг на [translateX]/[translateY].
 */
data class SegmentTransform(
    val rotationDeg: Int,
    val scaleX: Int,
    val scaleY: Int,
    val translateX: Int,
    val translateY: Int,
) {
    /** Нет поворота и масштаба — только сдвиг. */
    val isPureTranslation: Boolean get() = rotationDeg == 0 && scaleX == 1 && scaleY == 1

    /**
     * Аффинное отображение точки: масштаб→поворот→сдвиг. Для угла, отличного от
     * 90/180/270, поворот не выполняется.
     */
    fun apply(x: Double, y: Double): Pair<Double, Double> {
        val sx = x * scaleX
        val sy = y * scaleY
        // Scaling happens before rotation, so scaleX stretches the source x axis. With scale
        // (2,1), 90° and shift (10,0), the point (1,1) becomes (2,1), then (-1,2), then (9,2).
        val (rx, ry) = when (rotationDeg) {
            90 -> Pair(-sy, sx)
            180 -> Pair(-sx, -sy)
            270 -> Pair(sy, -sx)
            else -> Pair(sx, sy)
        }
        return Pair(rx + translateX, ry + translateY)
    }
}
