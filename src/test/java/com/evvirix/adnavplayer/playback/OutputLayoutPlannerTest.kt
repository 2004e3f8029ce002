/*
 * Checks that OutputLayoutPlanner.plan maps a config's output layout to placements for the
 * session's screen. The segment matching the session screen id is marked primary and every other
 * segment becomes an extra. When no output size is declared, the output size is the bounding box
 * of the segments, with rotation swapping a segment's width and height. Without a config, layout,
 * segment or matching session segment, no plan is produced.
 */
package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.DeviceConfigResponse
import com.evvirix.adnavplayer.data.OutputLayoutDto
import com.evvirix.adnavplayer.data.OutputSegmentDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OutputLayoutPlannerTest {

    /**
     * Every test config carries Europe/Moscow, so placements can be checked for the timezone.
     */
    private fun config(layout: OutputLayoutDto?) = DeviceConfigResponse(timezone = "Europe/Moscow", outputLayout = layout)

    @Test
    fun twoScreensGiveTwoPlacementsWithTheSessionScreenPrimary() {
        val layout = OutputLayoutDto(
            segments = listOf(
                OutputSegmentDto("screen-a", 0.0, 0.0, 1920.0, 1080.0, 0.0, 0.0, 0.0, null),
                OutputSegmentDto("screen-b", 0.0, 0.0, 1920.0, 1080.0, 1920.0, 0.0, 90.0, "h"),
            ),
        )
        // The session screen is screen-b, the second segment.
        val plan = OutputLayoutPlanner.plan(config(layout), OutputLimits.ANDROID, "screen-b")!!

        assertEquals(listOf("screen-a", "screen-b"), plan.placements.map { it.screenId })
        // Placements keep layout order, and only the session's screen is primary.
        assertEquals(listOf(false, true), plan.placements.map { it.primary })
        assertEquals(listOf("screen-a"), plan.extras.map { it.screenId })
        // No declared output size: the bounding box, with the rotated segment 1080 wide.
        assertEquals(1920 + 1080, plan.outputW)
        // The rotated 1920×1080 segment stands 1920 tall, which sets the output height.
        assertEquals(1920, plan.outputH)
        val b = plan.placements[1]
        // The canvas keeps the segment's unrotated 1920×1080.
        assertEquals(1920 to 1080, b.canvasW to b.canvasH)
        assertEquals(90, b.segment.rotation)
        // The flip string "h" maps to OutputFlip.H.
        assertEquals(OutputFlip.H, b.segment.flip)
        assertEquals("Europe/Moscow", b.timezone)
    }

    @Test
    fun noLayoutNoSegmentsOrNoSessionSegmentGiveNoPlan() {
        val other = OutputSegmentDto("screen-x", 0.0, 0.0, 100.0, 100.0, 0.0, 0.0, 0.0, null)
        assertNull(OutputLayoutPlanner.plan(null, OutputLimits.ANDROID, "screen-a"))
        assertNull(OutputLayoutPlanner.plan(config(null), OutputLimits.ANDROID, "screen-a"))
        assertNull(OutputLayoutPlanner.plan(config(OutputLayoutDto(segments = emptyList())), OutputLimits.ANDROID, "screen-a"))
        // A segment exists, but none belongs to screen-a, so there is no plan.
        assertNull(OutputLayoutPlanner.plan(config(OutputLayoutDto(segments = listOf(other))), OutputLimits.ANDROID, "screen-a"))
    }
}
