/*
 * Plays three items through PlaybackScreen in a Robolectric activity and reads NowPlaying to
 * record each item that actually starts. The red and blue clips come from test resources. The
 * missing one has no resource, so no file is written. The loop advances the main looper and sleeps
 * briefly until three distinct plays are seen. The activity is then destroyed, and the recorded
 * order shows the missing file skipped and the list looping back to red.
 */
package com.evvirix.adnavplayer.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.evvirix.adnavplayer.playback.PlaybackItem
import com.evvirix.adnavplayer.runtime.NowPlaying
import com.evvirix.adnavplayer.stubs.HostDecoders
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackScreenTest {

    @Test
    fun playsItemsInOrderSkipsAMissingFileAndLoops() {
        HostDecoders.install()
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val items = listOf("red", "missing", "blue").mapIndexed { i, name ->
            val file = File(activity.filesDir, "$name.mp4")
            // No resource exists for missing, so the stream is null, nothing is written and
            // file.length() is 0.
            javaClass.getResourceAsStream("/playback/$name.mp4")?.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            // The index i gives the positions 0, 1 and 2, which fix the play order.
            PlaybackItem(name, file.path, file.length(), "item-$name", null, i)
        }
        activity.setContent {
            PlaybackScreen(items, { "token" }, { AuthOutcome.OK }, {}, null, null, null, null, null)
        }

        // The clips are 1 s each; NowPlaying names each item once it really plays.
        val played = mutableListOf<String>()
        // At most 200 rounds of 50 ms looper time, about 10 s, each with a short real sleep.
        for (step in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
            val id = NowPlaying.current?.get("content_version_id") as String?
            if (id != null && id != played.lastOrNull()) played += id
            if (played.size == 3) break
        }
        // Ends the screen's player and background loops with the test.
        controller.pause().stop().destroy()
        // red, then blue with missing skipped, then red again as the list loops.
        assertEquals(listOf("red", "blue", "red"), played)
    }
}
