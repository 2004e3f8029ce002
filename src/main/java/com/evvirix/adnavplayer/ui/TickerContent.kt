/*
 * Scrolls one line of text leftward inside a clipped box. Each frame moves it by the real time
 * elapsed since the last frame, so the speed in dp per second holds at any frame rate. The frame
 * loop and the Text share two states. One is the width measured by onSizeChanged, which decides
 * when the line has fully left. The other is the offset x, which is read during layout.
 */
package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * One line of [text] running right to left through the box at [speedDpPerSec]: it starts at the
 * left edge, so it reads at once, and enters again at the right edge once it has left on the left.
 * The text is 60% of the box's height.
 */
@Composable
fun TickerContent(text: String, color: Color, speedDpPerSec: Float, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier.fillMaxSize().clipToBounds(), contentAlignment = Alignment.CenterStart) {
        val density = LocalDensity.current
        val boxW = constraints.maxWidth.toFloat()
        // Both states are keyed on text, so a new text starts again at x = 0 with its own width.
        val textW = remember(text) { mutableFloatStateOf(0f) }
        val x = remember(text) { mutableFloatStateOf(0f) }
        // Restarts when the text, box width or speed changes. The first awaited frame only sets
        // last, so no jump builds up before drawing starts.
        LaunchedEffect(text, boxW, speedDpPerSec) {
            // At 60 dp/s on a density of 2.0 this is 0.12 px per ms, so a 16 ms frame moves the
            // line about 1.9 px.
            val pxPerMs = speedDpPerSec * density.density / 1000f
            var last = withFrameMillis { it }
            while (true) {
                withFrameMillis { t ->
                    x.floatValue -= (t - last) * pxPerMs
                    last = t
                    // A 500 px line wraps once x drops below -500 and reappears at the right edge.
                    // Until the width is measured it counts as 0, so the line wraps as soon as x
                    // goes negative.
                    if (x.floatValue < -textW.floatValue) x.floatValue = boxW
                }
            }
        }
        // An unbounded wrapContentWidth lets the line measure its full width past the box. The
        // lambda form of offset reads x in layout, so each frame moves the text without
        // recomposing it.
        Text(
            text = text,
            color = color,
            fontSize = with(density) { (constraints.maxHeight * 0.6f).toSp() },
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Visible,
            modifier = Modifier
                .wrapContentWidth(align = Alignment.Start, unbounded = true)
                .onSizeChanged { textW.floatValue = it.width.toFloat() }
                .offset { IntOffset(x.floatValue.roundToInt(), 0) },
        )
    }
}
