/*
 * Unit tests for the arithmetic behind the countdown, image and road-sign widgets: countdown parts
 * and Russian plural choice, power-of-two image sampling that never drops below the requested
 * size, and distance labels in metres or kilometres.
 */
package com.evvirix.adnavplayer.playback

import org.junit.Assert.assertEquals
import org.junit.Test

/** The arithmetic the countdown, image and road-sign widgets draw from. */
class WidgetRulesTest {

    @Test
    fun countdownPartsAndRussianPlurals() {
        val target = 1_000_000_000L
        // 93 784 000 ms is 1 day, 2 h, 3 min and 4 s; the extra 999 ms does not round up to a
        // fifth second.
        assertEquals(CountdownMath.Parts(false, 1, 2, 3, 4), CountdownMath.parts(target, target - (93_784_000L + 999)))
        // Under one second left already counts as done, as does any time past the target.
        assertEquals(true, CountdownMath.parts(target, target - 999).done)
        assertEquals(true, CountdownMath.parts(target, target + 5_000).done)
        val forms = listOf(1, 2, 5, 11, 12, 21, 22, 25, 111, 0).map { CountdownMath.plural(it, "one", "few", "many") }
        // 1 and 21 take "one", 2 and 22 take "few", and 11, 12 and 111 take "many" like 5, 25 and
        // 0.
        assertEquals(listOf("one", "few", "many", "many", "many", "one", "few", "many", "many", "many"), forms)
    }

    @Test
    fun imageSamplingKeepsAtLeastTheRequestedSize() {
        // A factor of 4 gives 1000×750, which still covers 1000×700, while 8 would give 500×375.
        assertEquals(4, ImageSampling.inSampleSize(4000, 3000, 1000, 700))
        // A height of 751 rules out 4 (750 is too small), so the factor is 2, giving 2000×1500.
        assertEquals(2, ImageSampling.inSampleSize(4000, 3000, 1000, 751))
        assertEquals(1, ImageSampling.inSampleSize(800, 600, 1920, 1080))
        // A zero-sized source gives 1 instead of failing.
        assertEquals(1, ImageSampling.inSampleSize(0, 0, 100, 100))
    }

    @Test
    fun roadSignDistances() {
        assertEquals(listOf(null, null, "0 м", "999 м", "1,0 км", "9,9 км", "12 км"),
            listOf(null, -1, 0, 999, 1000, 9_949, 12_400).map { RoadSignFormat.distance(it) })
    }
}
