/*
 * Checks that IsoInstant.parseEpochMs turns ISO-8601 strings with a zone or offset into epoch
 * milliseconds, and returns null for null, empty or unparseable input.
 */
package com.evvirix.adnavplayer.playback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IsoInstantTest {
    @Test
    fun parsesOffsetsAndRejectsGarbage() {
        assertEquals(1_767_225_600_000L, IsoInstant.parseEpochMs("2026-01-01T00:00:00Z"))
        // 03:00:00.5 at +03:00 is the same instant as midnight UTC plus 500 ms.
        assertEquals(1_767_225_600_500L, IsoInstant.parseEpochMs("2026-01-01T03:00:00.5+03:00"))
        assertNull(IsoInstant.parseEpochMs(null))
        assertNull(IsoInstant.parseEpochMs(""))
        assertNull(IsoInstant.parseEpochMs("tomorrow"))
    }
}
