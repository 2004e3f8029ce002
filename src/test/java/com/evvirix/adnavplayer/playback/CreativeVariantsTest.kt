/*
 * Checks that CreativeVariants.choose returns the first listed variant whose weather tags or
 * local-time window match, or null when none matches.
 */
package com.evvirix.adnavplayer.playback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CreativeVariantsTest {
    private val rain = CreativeVariant("rain", "/r", weatherTags = setOf("rain"))
    // 22:00-06:00 wraps midnight.
    private val night = CreativeVariant("night", "/n", startMin = 22 * 60, endMin = 6 * 60)

    // 2026-01-01T00:30Z is 03:30 in Moscow (night window) and 19:30 the day before in New York.
    private val t = 1_767_227_400_000L

    @Test
    fun picksFirstVariantWhoseConditionsHold() {
        // The tag "Rain" matches the variant's "rain", so tag matching ignores case; rain wins
        // because it comes first, even though the night window also holds.
        assertEquals(rain, CreativeVariants.choose(listOf(rain, night), setOf("Rain"), t, "Europe/Moscow"))
        assertEquals(night, CreativeVariants.choose(listOf(rain, night), null, t, "Europe/Moscow"))
        // 19:30 in New York is outside 22:00–06:00, and "sun" matches no tag.
        assertNull(CreativeVariants.choose(listOf(rain, night), setOf("sun"), t, "America/New_York"))
    }
}
