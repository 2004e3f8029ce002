package com.evvirix.adnavplayer.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import com.evvirix.adnavplayer.playback.PairingCorner
import com.evvirix.adnavplayer.runtime.ScreenStatusTracker
import kotlinx.coroutines.delay

private const val CORNER_RECHECK_MS = 2_000L

/**
 * The code ladder drawn into the top-left corner. The text is rebuilt every 2s from the
 * network capability and the server reachability, so the state re-evaluates on time.
 */
@Composable
fun PairingCornerCode(pairingCode: String?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Computed once up front so the first frame already has text; the loop restarts when code
    // changes.
    var text by remember { mutableStateOf(cornerText(context, pairingCode)) }
    LaunchedEffect(pairingCode) {
        while (true) {
            text = cornerText(context, pairingCode)
            delay(CORNER_RECHECK_MS)
        }
    }
    CornerLadder(text, modifier)
}

/**
 * The corner ladder itself, for any corner text: one line per PairingCorner row, scaled to the
 * row height and drawn on a black box.
 */
@Composable
fun CornerLadder(text: String, modifier: Modifier = Modifier) {
    val paint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        }
    }
    val bg = remember { android.graphics.Paint().apply { color = Color.BLACK } }
    val bounds = remember { Rect() }
    Canvas(modifier.fillMaxSize()) {
        drawIntoCanvas { canvas ->
            val native = canvas.nativeCanvas
            for (row in PairingCorner.rows()) {
                paint.textSize = 100f
                paint.getTextBounds(text, 0, text.length, bounds)
                // Empty text or glyphs without ink measure 0 tall; skipping them avoids dividing
                // by zero.
                if (bounds.height() > 0) {
                    // Text size scales linearly with glyph height, so one measurement at 100 gives
                    // the size for any row: bounds 70px tall at 100 and a 35px row give 50.
                    paint.textSize = row.heightPx * 100f / bounds.height()
                    paint.getTextBounds(text, 0, text.length, bounds)
                    val left = 1f
                    val right = left + bounds.width() + 1f + 1f
                    val top = row.topPx.toFloat()
                    val bottom = top + row.heightPx + 1f
                    // The black box reaches 1px beyond the glyphs on every side.
                    native.drawRect(left - 1f, top - 1f, right, bottom, bg)
                    // Bounds are relative to the baseline and bounds.top is negative, so subtracting
                    // it puts the glyph tops exactly at the row top.
                    native.drawText(text, left - bounds.left, top - bounds.top, paint)
                }
            }
        }
    }
}

/**
 * The corner text for the ladder. Reads the network capability + the ScreenStatusTracker
 * beacon and hands them to PairingCorner.text(). If the capability can't be read, the network
 * is taken as up.
 */
private fun cornerText(context: Context, code: String?): String {
    val hasInternet = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }.getOrDefault(true)
    val serverReachable = PairingCorner.serverReachable(
        ScreenStatusTracker.lastOkMs, ScreenStatusTracker.lastFailMs)
    return PairingCorner.text(code, hasInternet, serverReachable)
}
