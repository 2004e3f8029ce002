package com.evvirix.adnavplayer.playback

import org.junit.Assert.assertEquals
import org.junit.Test

class SlotSchedulerTest {

    private fun item(id: String, kind: PlaybackItemKind = PlaybackItemKind.AD, offsetMs: Long? = null, mustPlay: Boolean = false) =
        PlaybackItem(id, "/$id.mp4", 1, id, null, 0, durationMs = 30_000, kind = kind, startOffsetMs = offsetMs, mustPlay = mustPlay)

    private val ws = PackageWindow.windowStartMs(1_700_000_000_000)

    @Test
    fun rotationLoopsInOrderKeepsOnlyFillersAfterExpiryAndGivesUpAfterAFullRoundOfErrors() {
        val schedule = SlotScheduler.Schedule.build(listOf(item("a"), item("b"), item("f", PlaybackItemKind.FILLER)))
        fun pick(cursor: Int, streak: Int = 0, ads: Boolean = true) =
            SlotScheduler.next(schedule, ws, emptySet(), cursor, streak, ads)

        assertEquals(listOf("a", "b", "f", "a"), (0..3).map { pick(it).item?.contentVersionId })
        assertEquals(listOf("f", "f"), (0..1).map { pick(it, ads = false).item?.contentVersionId })
        assertEquals(SlotScheduler.Pick(null, null, null), pick(0, streak = 3))
        assertEquals(
            SlotScheduler.Pick(null, null, null),
            SlotScheduler.next(SlotScheduler.Schedule.build(listOf(item("a"))), ws, emptySet(), 0, 0, false),
        )
    }

    @Test
    fun slotsPlayOncePerWindowFromTheirOffsetAndOnlyMustPlayOnesLate() {
        val late = item("late", offsetMs = 5 * 60_000L, mustPlay = true)
        val slot = item("slot", offsetMs = 10 * 60_000L)
        val schedule = SlotScheduler.Schedule.build(listOf(slot, item("r"), late))
        fun pick(atMs: Long, played: Set<String> = emptySet()) =
            SlotScheduler.next(schedule, ws + atMs, played, 0, 0, true)

        // Before the first slot the rotation plays until that slot starts.
        assertEquals(SlotScheduler.Pick(schedule.rotation[0], null, ws + 5 * 60_000L), pick(60_000))
        // At 10:01 the must-play slot from 5:00 is still due, before the one at 10:00.
        val lateKey = SlotScheduler.slotKey(ws, late)
        assertEquals(SlotScheduler.Pick(late, lateKey, null), pick(601_000))
        assertEquals(slot, pick(601_000, setOf(lateKey)).item)
        // After its end (10:30) the plain slot is missed; with both done the rotation runs up to
        // the first slot of the next window.
        assertEquals("r", pick(631_000, setOf(lateKey)).item?.contentVersionId)
        val bothPlayed = setOf(lateKey, SlotScheduler.slotKey(ws, slot))
        assertEquals(ws + PackageWindow.WINDOW_MS + 5 * 60_000L, pick(601_000, bothPlayed).untilMs)
        // A new window plays the slots again.
        assertEquals(late, pick(PackageWindow.WINDOW_MS + 5 * 60_000L, bothPlayed).item)
    }
}
