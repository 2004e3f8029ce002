/*
 * Checks the pure rules behind technician mode. The tap and key detectors must see three
 * qualifying inputs in a row within a time window. TechnicianMode opens only while a screen is
 * attached and gestures are not blocked, and it closes when the last screen detaches.
 * TechnicianTimeout's boundary is also checked. TechnicianClips builds the clip list from playback
 * items and a file-exists predicate, then sorts it. TechnicianMode keeps state across calls, so
 * the mode test leaves it closed with no screen attached.
 */
package com.evvirix.adnavplayer.technician

import com.evvirix.adnavplayer.playback.CreativeVariant
import com.evvirix.adnavplayer.playback.PlaybackItem
import com.evvirix.adnavplayer.playback.PlaybackItemKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules technician mode rests on: when it opens, which clips it lists, and their order. */
class TechnicianRulesTest {

    /**
     * Every item's file path is /d/<cv>.mp4, which the clip test's onDisk set is matched against.
     */
    private fun item(cv: String, booking: String? = null, kind: PlaybackItemKind = PlaybackItemKind.AD,
                     client: String? = null, order: Int? = null, variants: List<CreativeVariant> = emptyList()) =
        PlaybackItem(cv, "/d/$cv.mp4", 1, null, booking, 0, kind = kind, clientName = client, orderNo = order, variants = variants)

    @Test
    fun cornerTripleTapCountsOnlyInTheZoneAndWithinTheWindow() {
        // onTap takes the time in ms, the tap's x and y, and the screen width and height; it
        // returns true only on the third qualifying tap.
        val taps = TripleTapDetector()
        // 1280x720: the zone is 192 px wide and 120 px high at the bottom left.
        assertFalse(taps.onTap(0, 10f, 700f, 1280, 720))
        assertFalse(taps.onTap(100, 10f, 700f, 1280, 720))
        // The centre tap lies outside the zone, so the two earlier corner taps no longer count.
        assertFalse("a tap outside the zone resets", taps.onTap(200, 640f, 360f, 1280, 720))
        assertFalse(taps.onTap(300, 10f, 700f, 1280, 720))
        assertFalse(taps.onTap(400, 10f, 700f, 1280, 720))
        // (190, 600) is just inside the zone: 190 is under the 192 px width and 600 is 720 minus
        // 120, the zone's top edge, so this third tap opens.
        assertTrue(taps.onTap(500, 190f, 600f, 1280, 720))
        // The success at 500 restarts the count, so the next two taps return false.
        assertFalse(taps.onTap(600, 10f, 700f, 1280, 720))
        assertFalse(taps.onTap(700, 10f, 700f, 1280, 720))
        // 2650 is 2050 ms after the tap at 600, so at least that tap has left the window and no
        // triple forms.
        assertFalse("taps older than the window drop out", taps.onTap(2_650, 10f, 700f, 1280, 720))

        // The second argument marks the expected key; a false argument breaks the run, so three
        // fresh true presses are needed (300, 400, 500).
        val keys = TripleKeyDetector()
        assertFalse(keys.onKeyDown(0, true))
        assertFalse(keys.onKeyDown(100, true))
        assertFalse("another key resets", keys.onKeyDown(200, false))
        assertFalse(keys.onKeyDown(300, true))
        assertFalse(keys.onKeyDown(400, true))
        assertTrue(keys.onKeyDown(500, true))
    }

    @Test
    fun modeOpensOnlyWithAScreenUnblockedAndClosedAndClosesWithTheLastScreen() {
        // The argument is the elapsed-time stamp the mode records as openedAtElapsedMs.
        assertFalse("no screen attached", TechnicianMode.open(1))
        TechnicianMode.attach()
        // Attaches are counted, so two attaches need two detaches before the mode closes.
        TechnicianMode.attach()
        TechnicianMode.gestureBlocked = true
        assertFalse(TechnicianMode.open(1))
        TechnicianMode.gestureBlocked = false
        assertTrue(TechnicianMode.open(1))
        // A second open fails and does not overwrite the stamp 1 set by the first.
        assertFalse("already open keeps its first time", TechnicianMode.open(2))
        assertEquals(1L, TechnicianMode.openedAtElapsedMs.value)
        TechnicianMode.detach()
        assertTrue(TechnicianMode.isOpen)
        TechnicianMode.detach()
        assertFalse(TechnicianMode.isOpen)
        // The timeout is inclusive: exactly AUTO_CLOSE_MS after opening has expired, one ms less
        // has not.
        assertTrue(TechnicianTimeout.expired(0, TechnicianTimeout.AUTO_CLOSE_MS))
        assertFalse(TechnicianTimeout.expired(0, TechnicianTimeout.AUTO_CLOSE_MS - 1))
    }

    @Test
    fun clipListKeepsFilesOnDiskOnceEachWithTheirVariantsAndSortsUnknownsLast() {
        val onDisk = setOf("/d/a.mp4", "/d/b.mp4", "/d/f.mp4", "/d/v2.mp4")
        // The predicate decides which paths are on disk. Five clips come out: the repeat of a/bk1
        // is dropped, gone is left out, b's variant v1 is left out as absent, and b's own path
        // does not make a second b clip.
        val clips = TechnicianClips.build(
            listOf(
                item("a", "bk1", client = "Яблоко", order = 2),
                item("a", "bk1"), // the same ad again
                item("a", "bk2", client = "Арбуз"), // another booking of that version
                item("gone", "bk3"), // not on disk: no number
                item("b", "bk4", variants = listOf(
                    CreativeVariant("v1", "/d/v1.mp4"), CreativeVariant("v2", "/d/v2.mp4"), CreativeVariant("b", "/d/b.mp4"),
                )),
                item("f", kind = PlaybackItemKind.FILLER),
            ),
        ) { it in onDisk }
        // Clips with a client keep its name and order number. b is numbered 3, after the two a
        // clips, and its kept variant is named by its place 2 in the variants list. The filler is
        // counted separately from 1.
        assertEquals(
            listOf("Яблоко · заказ №2", "Арбуз", "Реклама 3", "Реклама 3 · вариант 2", "Развлекательный ролик 1"),
            clips.map(TechnicianClips::title),
        )
        val durations = mapOf("a" to 5_000L, "b" to 1_000L)
        // The lambda supplies ClipFileInfo per clip; only a and b get a duration.
        val byDuration = TechnicianClips.sorted(clips, TechnicianSort.DURATION) {
            ClipFileInfo(null, durations[it.item.contentVersionId])
        }
        // Shortest first (b 1000 ms, then both a at 5000 ms); clips with no duration, v2 and f, go
        // last in their list order.
        assertEquals(listOf("b", "a", "a", "v2", "f"), byDuration.map { it.item.contentVersionId })
        val byClient = TechnicianClips.sorted(clips, TechnicianSort.CLIENT) { null }
        // Client names sort alphabetically and clips without a client go last.
        assertEquals(listOf("Арбуз", "Яблоко", null, null, null), byClient.map { it.item.clientName })
    }
}
