/*
 * Checks layout playback on MainActivity fed with package-layout.json. The layout item shows its
 * text widgets, feeds, web page and HLS stream, and clock and ticker strips appear over their
 * items. Feeds are fetched again on each start, with the cache kept on an unchanged answer, and
 * the config's brightness and volume reach the window and audio stream. One test instead composes
 * StreamWidget, WebWidget and BoardWidget in a plain ComponentActivity to show that a changed URL
 * reloads the stream and the page. Each check polls through PlayerHarness.await, which steps the
 * main looper until its condition holds.
 */
package com.evvirix.adnavplayer

import android.media.AudioManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.evvirix.adnavplayer.playback.FeedParser
import com.evvirix.adnavplayer.playback.LayoutWidget
import com.evvirix.adnavplayer.runtime.NowPlaying
import com.evvirix.adnavplayer.stubs.DeviceServerStandIn
import com.evvirix.adnavplayer.stubs.HostWebView
import com.evvirix.adnavplayer.stubs.screenTexts
import com.evvirix.adnavplayer.ui.widgets.BoardWidget
import com.evvirix.adnavplayer.ui.widgets.StreamWidget
import com.evvirix.adnavplayer.ui.widgets.WebWidget
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Layouts, strip widgets, feeds and the screen settings, through MainActivity against the stand-in's layout package. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class LayoutFlowTest {
    private val player = PlayerHarness(DeviceServerStandIn().apply {
        setPackage(File(dataDir, "package-layout.json"))
    })
    private val server get() = player.server

    @After
    fun tearDown() = player.close()

    /**
     * True only while NowPlaying reports the playlist item with this id; a null current gives
     * false.
     */
    private fun playing(item: String) = NowPlaying.current?.get("playlist_item_id") == item

    /**
     * The view and all its descendants, depth first, with each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun layoutShowsEachWidgetWithTheFeedsTheStreamAndTheWebPage() {
        player.pairAndPlay()
        player.await("the layout's widgets") {
            // The layout item must be current and every listed text on screen at the same step.
            // The ticker text is both headlines joined by a bullet.
            playing("pli-layout") && player.texts().containsAll(listOf(
                "Berlin", "Дождь", "USD", "92,1543", "Scan for the offer", "Until 2030", "Departures",
                "Harbour", "Fuel", "1,2 км", "Stand-in headline one     •     Stand-in headline two",
            ))
        }
        val decor = player.current().window.decorView
        player.await("the stand-in's page in the web widget") {
            HostWebView.load(decor).any { it.startsWith(server.httpsPages.baseUrl + "web/page.html") && it.endsWith("HTTP 200") }
        }
        player.await("the HLS stream playing") {
            views(decor).filterIsInstance<PlayerView>().any { view ->
                val p = view.player
                // Ready and playing together show the stream was fetched and decoded, not just
                // handed to the player.
                p != null && p.currentMediaItem?.localConfiguration?.uri.toString().endsWith("hls/stream.m3u8") &&
                    p.playbackState == Player.STATE_READY && p.isPlaying
            }
        }
    }

    /** As when the next layout item has a widget of the same id: the stream and page follow its new URL; a board row wider than its columns draws. */
    @Test
    fun widgetsFollowANewUrlAndABoardDrawsARowPastItsColumns() {
        // One full-size box for all three widgets, each placed in its own 200 dp Box.
        val box = LayoutWidget.Box(0f, 0f, 1f, 1f)
        // State holders, so assigning a new value below recomposes the same widget with a new URL.
        val stream = mutableStateOf(LayoutWidget.Stream("s", box, "file:///old.m3u8", true))
        val web = mutableStateOf(LayoutWidget.Web("w", box, "https://pages.test/old.html", 0, 0))
        // One header and one row of two cells, so the row is wider than the columns.
        val board = LayoutWidget.Board("b", box, -1, null, listOf("Route"), listOf(listOf("12", "Central")))
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent {
            Column {
                Box(Modifier.size(200.dp)) { StreamWidget(stream.value) }
                Box(Modifier.size(200.dp)) { WebWidget(web.value) }
                Box(Modifier.size(200.dp)) { BoardWidget(board) }
            }
        }
        val decor = activity.window.decorView
        // Stream URIs come first and page URLs second, one per view in tree order, so each
        // expected list holds exactly one of each.
        fun shown() = views(decor).filterIsInstance<PlayerView>().map { it.player?.currentMediaItem?.localConfiguration?.uri.toString() } +
            views(decor).filterIsInstance<WebView>().map { shadowOf(it).lastLoadedUrl }
        player.await("the first stream and page") { shown() == listOf("file:///old.m3u8", "https://pages.test/old.html") }
        // The header shows upper-cased and only the cell under the one column appears. The extra
        // cell neither shows nor breaks the board.
        assertEquals(listOf("ROUTE", "12"), screenTexts(decor))
        stream.value = stream.value.copy(url = "file:///new.m3u8")
        web.value = web.value.copy(url = "https://pages.test/new.html")
        // The widgets already composed must switch to the new URLs.
        player.await("the new stream and page") { shown() == listOf("file:///new.m3u8", "https://pages.test/new.html") }
        // This bare activity is not owned by the harness, so it is destroyed here.
        controller.destroy()
    }

    @Test
    fun clockAndTickerStripsShowOverTheirItems() {
        player.pairAndPlay()
        // Any text of two digits, a colon and two digits counts as the clock.
        player.await("the clock strip") { playing("pli-clock") && player.texts().any { Regex("\\d\\d:\\d\\d").matches(it) } }
        player.await("the ticker strip") { playing("pli-ticker") && "Stand-in ticker: open daily 9-21" in player.texts() }
    }

    /** Restarts stand in for the 5-minute poll: each start fetches the feeds at once. */
    @Test
    fun unchangedFeedKeepsTheCacheAndAChangedOneShowsWithItsWeatherVariant() {
        player.pairAndPlay()
        player.await("the feed's weather") { "Дождь" in player.texts() }
        // A finish and a launch stand for the poll, because the new activity fetches the feeds at
        // once.
        player.finish()
        player.launch()
        player.await("the 304 answer") { ShadowLog.getLogsForTag("PlaybackScreen").any { it.msg == "feeds: Unchanged" } }
        player.await("the cached weather") { "Дождь" in player.texts() }

        player.finish()
        server.setFeeds(server.feedsJson()!!.apply {
            getAsJsonObject(FeedParser.WEATHER).getAsJsonObject(FeedParser.NOW).addProperty(FeedParser.CONDITION, "snow")
        })
        player.launch()
        player.await("the new weather") { "Снег" in player.texts() }
        // The snow weather also selects the layout item's content version cv-blue.
        player.await("the snow variant of the layout item") {
            playing("pli-layout") && NowPlaying.current?.get("content_version_id") == "cv-blue"
        }
    }

    @Test
    fun brightnessRuleOfTheHourSetsTheWindowAndTheConfigTheVolume() {
        server.setConfig(File(server.dataDir, "config-brightness.json"))
        player.pairAndPlay()
        val hour = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin")).get(Calendar.HOUR_OF_DAY)
        val window = player.current().window
        // The rule is chosen by the hour in Europe/Berlin: before 12 the window gets 0.25, from 12
        // on it gets 0.35.
        player.await("the rule's brightness") { window.attributes.screenBrightness == if (hour < 12) 0.25f else 0.35f }
        val audio = player.app.getSystemService(AudioManager::class.java)!!
        // The volume is 40 percent of the music stream's maximum, using integer division. A
        // maximum of 15 gives 600 / 100 = 6.
        assertEquals(40 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
