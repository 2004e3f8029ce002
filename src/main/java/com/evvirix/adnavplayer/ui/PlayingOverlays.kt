/*
 * Draws the layer over a playing item. PlayingOverlays places the item's layout widgets first,
 * when it has a layout, and the strip after them, so the strip draws on top. A layout widget's box
 * is given as fractions of the screen. Those fractions become pixels and then dp, and each widget
 * is clipped to that size. The strip is a translucent black band holding either a clock, whose
 * text recomposes once a minute, or a TickerContent line.
 */
package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import com.evvirix.adnavplayer.playback.BrightnessSchedule
import com.evvirix.adnavplayer.playback.ContentLayout
import com.evvirix.adnavplayer.playback.FeedSnapshot
import com.evvirix.adnavplayer.playback.LayoutWidget
import com.evvirix.adnavplayer.playback.PlaybackItem
import com.evvirix.adnavplayer.playback.TickerSpeed
import com.evvirix.adnavplayer.playback.WidgetOverlayState
import com.evvirix.adnavplayer.playback.WidgetPosition
import com.evvirix.adnavplayer.playback.effectiveStripWidget
import com.evvirix.adnavplayer.ui.widgets.BoardWidget
import com.evvirix.adnavplayer.ui.widgets.CountdownWidget
import com.evvirix.adnavplayer.ui.widgets.CurrencyWidget
import com.evvirix.adnavplayer.ui.widgets.FitText
import com.evvirix.adnavplayer.ui.widgets.NewsWidget
import com.evvirix.adnavplayer.ui.widgets.QrWidget
import com.evvirix.adnavplayer.ui.widgets.RoadSignWidget
import com.evvirix.adnavplayer.ui.widgets.StreamWidget
import com.evvirix.adnavplayer.ui.widgets.WeatherWidget
import com.evvirix.adnavplayer.ui.widgets.WebWidget
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** The strip's share of the screen height. */
private const val STRIP_FRACTION = 0.08f

/**
 * What is drawn over the playing [item]: its layout's widgets, or else its strip widget (clock or
 * ticker at the top or bottom). Feed widgets draw [feeds]; the clock shows [timezone]'s time.
 */
@Composable
internal fun PlayingOverlays(item: PlaybackItem, feeds: FeedSnapshot?, images: DecodedImageCache, timezone: String?) {
    // Later children of a Box draw over earlier ones, so the strip covers any layout widget under
    // it. StripWidget returns early and draws nothing for None.
    Box(Modifier.fillMaxSize()) {
        item.layout?.let { ContentLayoutView(it, feeds, images) }
        StripWidget(item.effectiveStripWidget(), timezone)
    }
}

/** Each widget of [layout] in its box, with the composable for its kind; a feed widget without its feed draws nothing. */
@Composable
private fun ContentLayoutView(layout: ContentLayout, feeds: FeedSnapshot?, images: DecodedImageCache) {
    // The parse is keyed on the layout object, so it runs again only when another layout arrives,
    // not on each recomposition.
    val widgets = remember(layout) { LayoutWidget.parse(layout) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val screenW = constraints.maxWidth
        val screenH = constraints.maxHeight
        // key(widget.id) binds each widget's remembered state to its id, so a reordered list keeps
        // every widget's state with the same widget.
        for (widget in widgets) key(widget.id) {
            val b = widget.box
            // Box fields are screen fractions: on a 1920 px wide screen, x 0.25 and w 0.5 give a
            // 480 px offset and a 960 px width. The size goes to Modifier.size in dp and to
            // ImageWidget in pixels.
            val wPx = (b.w * screenW).roundToInt()
            val hPx = (b.h * screenH).roundToInt()
            // clipToBounds keeps whatever a widget draws inside its own box.
            Box(
                Modifier
                    .offset { IntOffset((b.x * screenW).roundToInt(), (b.y * screenH).roundToInt()) }
                    .size(with(density) { wPx.toDp() }, with(density) { hPx.toDp() })
                    .clipToBounds()
            ) {
                // Weather and currency draw nothing until their feed exists. News falls back to an
                // empty list, so it still composes without feeds.
                when (widget) {
                    is LayoutWidget.Weather -> feeds?.weather?.let { WeatherWidget(widget, it) }
                    is LayoutWidget.Currency -> feeds?.currency?.let { CurrencyWidget(widget, it) }
                    is LayoutWidget.News -> NewsWidget(widget, feeds?.news.orEmpty())
                    is LayoutWidget.Board -> BoardWidget(widget)
                    is LayoutWidget.Web -> WebWidget(widget)
                    is LayoutWidget.Stream -> StreamWidget(widget)
                    is LayoutWidget.Qr -> QrWidget(widget)
                    is LayoutWidget.Countdown -> CountdownWidget(widget)
                    is LayoutWidget.RoadSign -> RoadSignWidget(widget)
                    is LayoutWidget.Image -> ImageWidget(widget, wPx, hPx, images)
                }
            }
        }
    }
}

/**
 * Lays the strip along the top or bottom edge at 60% black opacity, with its content centred
 * vertically and pushed to the end side.
 */
@Composable
private fun BoxScope.StripWidget(state: WidgetOverlayState, timezone: String?) {
    // None returns before any layout, so no empty band is drawn.
    val position = when (state) {
        WidgetOverlayState.None -> return
        is WidgetOverlayState.Clock -> state.position
        is WidgetOverlayState.Ticker -> state.position
    }
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .fillMaxHeight(STRIP_FRACTION)
            .align(if (position == WidgetPosition.TOP) Alignment.TopCenter else Alignment.BottomCenter)
            .background(Color.Black.copy(alpha = 0.6f)),
        contentAlignment = Alignment.CenterEnd,
    ) {
        when (state) {
            is WidgetOverlayState.Clock -> {
                // The text width is the strip width minus one strip height, which matches the
                // padding of half a height on each side. For a 1920×86 px strip that is 1834 px
                // wide and 60.2 px tall.
                val h = constraints.maxHeight.toFloat()
                val w = constraints.maxWidth - h
                Box(Modifier.padding(horizontal = with(LocalDensity.current) { (h * 0.5f).toDp() })) {
                    FitText(clockText(timezone), Color.White, w, h * 0.7f, weight = FontWeight.Bold, tabular = true)
                }
            }
            is WidgetOverlayState.Ticker -> TickerContent(state.text, Color.White, TickerSpeed.NORMAL.dpPerSec)
            // The early return above already handled None; this branch only keeps the when
            // exhaustive.
            WidgetOverlayState.None -> Unit
        }
    }
}

/** "HH:mm" in [timezone], updated on each minute. */
@Composable
private fun clockText(timezone: String?): String {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop lives as long as the clock stays composed and is cancelled with it.
    LaunchedEffect(Unit) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            // Sleeps until the next whole minute of the epoch clock. At 12:00:45.300 the remainder
            // is 45 300 ms, so it waits 14 700 ms and the text turns over on the minute.
            delay(60_000L - now.longValue % 60_000L)
        }
    }
    // The formatter is rebuilt only when the minute tick or the timezone changes. Its zone comes
    // from BrightnessSchedule.zone.
    return remember(now.longValue, timezone) {
        SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = BrightnessSchedule.zone(timezone) }.format(Date(now.longValue))
    }
}
