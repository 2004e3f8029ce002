/*
 * Renders three info widgets in Compose: a table of currency rates, a QR code with an optional
 * caption, and a ticking countdown. Each widget reads its pixel box from BoxWithConstraints, sizes
 * every part as a fraction of that box, and converts pixels to dp through the local density. Each
 * text piece goes to FitText with its own width and height budget. The QR path encodes the payload
 * through qrMatrix, picks a layout from the box's aspect ratio, and passes the matrix to QrCode,
 * which draws whole-pixel modules on a Canvas. The countdown holds the current time in remembered
 * state that a coroutine rewrites each second, so every tick recomposes the widget and recomputes
 * the time parts through CountdownMath.
 */
package com.evvirix.adnavplayer.ui.widgets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.evvirix.adnavplayer.playback.CountdownMath
import com.evvirix.adnavplayer.playback.CurrencyData
import com.evvirix.adnavplayer.playback.LayoutWidget

import kotlinx.coroutines.delay

import kotlin.math.abs
import kotlin.math.floor

/**
 * Badge background for each currency code; a code missing from this map gets a fixed grey in
 * CurrencyWidget.
 */
private val CURRENCY_BADGE = mapOf(
    "" to Color(0xFF2E7D32),
    "" to Color(0xFF1565C0),
    "" to Color(0xFFC62828),
    "" to Color(0xFFD84315),
    "" to Color(0xFF00838F),
    "" to Color(0xFF6A1B9A),
)
/**
 * Names shown in the name column on wide rows; a code missing from this map is shown as the code
 * itself.
 */
private val CURRENCY_NAME = mapOf(
    "" to "Доллар США",
    "" to "",
    "" to "Российский рубль",
    "" to "Китайский юань",
    "" to "Казахский тенге",
    "" to "Узбекский сум",
)
/**
 * Colours for a positive and a negative change; a zero change uses the dimmed text colour instead.
 */
private val UP = Color(0xFF34C759)
private val DOWN = Color(0xFFFF453A)

@Composable
fun CurrencyWidget(widget: LayoutWidget.Currency, data: CurrencyData) {
    val textColor = Color(widget.textArgb)
    // Keeps the order of widget.codes and drops codes with no matching rate; if several rates
    // share a code, the first one wins. With no matches at all, the widget draws nothing.
    val rates = widget.codes.mapNotNull { c -> data.rates.firstOrNull { it.code == c } }
    if (rates.isEmpty()) return

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val d = LocalDensity.current
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        // Padding is 6% of the shorter side; e.g. a 400×200 box gets a 12 px pad and a 376×176
        // inner area.
        val pad = minOf(w, h) * 0.06f
        val innerW = w - 2 * pad
        val innerH = h - 2 * pad

        // A single rate gets a taller header (24% of inner height) than a list does (16%). E.g. an
        // inner height of 176 with 4 rates gives a 28.16 px header and rows of 36.96 px.
        val headerH = innerH * (if (rates.size == 1) 0.24f else 0.16f)
        val rowH = (innerH - headerH) / rates.size
        // With the numbers above, 376 / 36.96 is about 10.2, so the name column is shown.
        val wide = innerW / rowH > 5.2f   // wide rows: room for the name column

        Column(
            Modifier.fillMaxSize().padding(with(d) { pad.toDp() }),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // header: source and date
            val head = listOfNotNull(
                "" + (data.source ?: ""),
                data.date?.let { ddmm(it) },
                "",
            )
            // The header text may fill 70% of the header height and is drawn at 75% opacity;
            // listOfNotNull drops only a missing date, because the source piece is never null.
            Box(Modifier.height(with(d) { headerH.toDp() }), contentAlignment = Alignment.CenterStart) {
                FitText(
                    head.joinToString(""), textColor.copy(alpha = 0.75f),
                    innerW, headerH * 0.7f, weight = FontWeight.Medium,
                )
            }
            rates.forEach { r ->
                Row(
                    Modifier.fillMaxWidth().height(with(d) { rowH.toDp() }),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The badge is 62% of the row height and 1.75 times as wide; a 36.96 px row
                    // gives a badge of about 40.1×22.9 px.
                    val badgeH = rowH * 0.62f
                    val badgeW = badgeH * 1.75f
                    Box(
                        Modifier.size(with(d) { badgeW.toDp() }, with(d) { badgeH.toDp() })
                            .background(CURRENCY_BADGE[r.code] ?: Color(0xFF455A64), RoundedCornerShape(22)),
                        contentAlignment = Alignment.Center,
                    ) { FitText(r.code, Color.White, badgeW * 0.8f, badgeH * 0.62f, weight = FontWeight.Bold) }

                    // Spacer of 22% of the row height; the same width is subtracted in remaining,
                    // so the columns add up to innerW.
                    Box(Modifier.width(with(d) { (rowH * 0.22f).toDp() }))
                    val remaining = innerW - badgeW - rowH * 0.22f
                    // The change column gets 30% of the remaining width only when showChange is on
                    // and a change exists. The name column gets 38% on wide rows, and the rate
                    // column takes the rest. E.g. 100 px remaining with both columns gives change
                    // 30, name 38, rate 32.
                    val changeW = if (widget.showChange && r.change != null) remaining * 0.3f else 0f
                    val nameW = if (wide) remaining * 0.38f else 0f
                    val rateW = remaining - changeW - nameW

                    if (wide) {
                        Box(Modifier.width(with(d) { nameW.toDp() }), contentAlignment = Alignment.TopStart) {
                            // A nominal above 1 is put in front of the name; a nominal of 1 or
                            // less shows the name alone.
                            val nominalPrefix = if (r.nominal > 1) "${r.nominal} " else ""
                            FitText(
                                nominalPrefix + (CURRENCY_NAME[r.code] ?: r.code),
                                textColor.copy(alpha = 0.8f), nameW * 0.95f, rowH * 0.32f,
                            )
                        }
                    }
                    Box(Modifier.width(with(d) { rateW.toDp() }), contentAlignment = Alignment.CenterEnd) {
                        FitText(WidgetFormat.rate(r.rate), textColor, rateW * 0.95f, rowH * 0.5f,
                            weight = FontWeight.Bold, align = TextAlign.End)
                    }
                    // Drawn only when the change exists and its column has width; changeW is zero
                    // when showChange is off, so a non-null change can still be skipped.
                    r.change?.let { ch ->
                        if (changeW > 0f) {
                            // Colour and arrow both follow the sign of the change.
                            val col = when {
                                ch > 0 -> UP
                                ch < 0 -> DOWN
                                else -> textColor.copy(alpha = 0.6f)
                            }
                            val arrow = when {
                                ch > 0 -> ""
                                ch < 0 -> ""
                                else -> ""
                            }
                            Box(Modifier.width(with(d) { changeW.toDp() }), contentAlignment = Alignment.CenterEnd) {
                                FitText(arrow + WidgetFormat.change(ch), col, changeW * 0.92f,
                                    rowH * 0.3f, align = TextAlign.End)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Input that does not split into exactly three parts is returned unchanged.
 */
private fun ddmm(date: String): String {
    val p = date.split(*charArrayOf())
    return if (p.size == 3) "${p[2]}.${p[1]}" else date // three parts → third.second
}

/** Splits a caption into two lines of near-equal length; short or
 *  single-word text stays on one line. */
fun balancedLines(text: String): List<String> {
    val words = text.split(*charArrayOf()).filter { it.isNotEmpty() }
    // Fewer than two words, or text of 14 characters or less, returns the original string unsplit.
    if (words.size < 2 || text.length <= 14) return listOf(text)
    // Tries each split point from 1 to words−1 and keeps the one whose two joined halves differ
    // least in length; minBy keeps the first on ties. For word lengths 5, 3, 9, split 1 gives
    // |5−13| = 8 and split 2 gives |9−9| = 0, so split 2 wins.
    val bestK = (1 until words.size).minBy {
        abs(
            words.take(it).joinToString(" ").length -
                words.drop(it).joinToString(" ").length
        )
    }
    // Both halves are rejoined with single spaces.
    return listOf(
        words.take(bestK).joinToString(" "),
        words.drop(bestK).joinToString(" "),
    )
}

/** Pure QR matrix (no margin). Null on failure. */
fun qrMatrix(payload: String): BitMatrix? = try {
    // Width and height of 0 make the writer return the code at its natural size, one matrix cell
    // per module. Margin 0 leaves the quiet zone to QrCode, and the error correction level is
    // fixed at M.
    QRCodeWriter().encode(
        payload, BarcodeFormat.QR_CODE, 0, 0,
        mapOf(
            EncodeHintType.MARGIN to 0,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        ),
    )
} catch (_: Exception) {
    // Any encoding exception yields null, and QrWidget then draws nothing.
    null
}

@Composable
fun QrWidget(widget: LayoutWidget.Qr) {
    // Encoding is redone only when the payload changes; a null matrix ends composition with
    // nothing drawn.
    val matrix = remember(widget.payload) { qrMatrix(widget.payload) } ?: return
    val fg = Color(widget.fgArgb)
    val bg = Color(widget.qrBgArgb)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val d = LocalDensity.current
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        // E.g. a 320×200 box has a ratio of exactly 1.6, so it is not wide, and 200/320 is below
        // 1.12, so it is not tall; the QR is then drawn alone and the caption is dropped.
        val wide = widget.caption != null && w / h > 1.6f   // landscape: QR | text
        val tall = widget.caption != null && !wide && h / w > 1.12f // portrait: caption below
        // Wide uses the full height as the QR side; tall leaves 18% of the height for the caption,
        // e.g. a 200×300 box gives a side of min(200, 246) = 200.
        val side = when {
            wide -> h
            tall -> minOf(w, h * 0.82f)
            else -> minOf(w, h)
        }
        // caption falls back to the QR colour when it would vanish on the QR background
        val captionColor =
            if (widget.textArgb == widget.qrBgArgb) fg else Color(widget.textArgb)

        if (wide) {
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                QrCode(d, matrix, bg, fg, side)
                // Full-width caption: balanced wrap + one shared autofit size, so
                // the lines render equal-sized.
                val maxW = (w - side) * 0.86f
                val capLines = balancedLines(widget.caption!!)
                val measurer = rememberTextMeasurer()
                val style = remember {
                    TextStyle(fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp)
                }
                // Each line's fitting size is measured with the same style and a cap of 26% of the
                // height. The smallest size wins, so every line takes the size of the tightest
                // one, and it is recomputed when the lines, width, height or density change.
                val fontPx = remember(capLines, maxW, h, d) {
                    val cap = h * 0.26f
                    capLines.minOf { line ->
                        fitFontPx(measurer, d, line, style, maxW, cap)
                    }
                }
                Column(
                    Modifier.fillMaxSize().padding(with(d) { (h * 0.08f).toDp() }),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The shared size is passed to each line as maxPx.
                    capLines.forEach { line ->
                        FitText(line, captionColor, maxW, h * 0.26f,
                            weight = FontWeight.SemiBold, maxPx = fontPx)
                    }
                }
            }
        } else if (tall) {
            Column(
                Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                QrCode(d, matrix, bg, fg, side)
                // The caption box is 90% of the width and 70% of the height left below the QR.
                FitText(widget.caption!!, captionColor, w * 0.9f,
                    (h - side) * 0.7f, weight = FontWeight.SemiBold, align = TextAlign.Center)
            }
        } else {
            // Also used when a caption exists but the box is neither wide nor tall, so the caption
            // is not shown.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                QrCode(d, matrix, bg, fg, side)
            }
        }
    }
}

/** Draws the QR matrix with a two-module quiet zone; module size is floored
 *  to whole pixels. */
@Composable
private fun QrCode(
    d: Density,
    m: BitMatrix,
    bg: Color,
    fg: Color,
    sidePx: Float,
) {
    Canvas(Modifier.size(with(d) { sidePx.toDp() })) {
        val n = m.width
        // Module size is in whole pixels for n modules plus two quiet-zone modules on each side,
        // and is at least 1 px. A 25-module code on a 300 px canvas gives floor(300/29) = 10 px, a
        // 290 px total, and a 5 px centring offset.
        val s = floor(size.minDimension / (n + 4)).coerceAtLeast(1f) // quiet zone incl.
        val total = (n + 4) * s
        val ox = (size.width - total) / 2f
        val oy = (size.height - total) / 2f
        // Modules start two module widths inside the background square, both across (quiet) and
        // down (oy + 2s).
        val quiet = ox + s * 2
        // The background is drawn first, so the modules paint over it; it also forms the quiet
        // zone.
        drawRect(bg, topLeft = Offset(ox, oy), size = Size(total, total))
        for (y in 0 until n) for (x in 0 until n) {
            // BitMatrix is indexed [x, y], column first; one square is drawn per set module.
            if (m[x, y]) {
                drawRect(
                    fg, topLeft = Offset(quiet + x * s, oy + 2 * s + y * s),
                    size = Size(s, s),
                )
            }
        }
    }
}

/** Ticks every second; at zero shows the optional [doneText], or nothing when it is null. */
@Composable
fun CountdownWidget(widget: LayoutWidget.Countdown) {
    // Holding the time in remembered state means each write triggers recomposition and a new parts
    // calculation.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop restarts when the target changes and is cancelled when the widget leaves
    // composition.
    LaunchedEffect(widget.targetEpochMs) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            // E.g. at .250 past a second the loop waits 750 ms, so the next read lands near the
            // next full second.
            delay(1000L - now.longValue % 1000L) // align to second boundaries
        }
    }
    val p = CountdownMath.parts(widget.targetEpochMs, now.longValue)
    val textCol = Color(widget.textArgb)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val d = LocalDensity.current
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        val pad = minOf(w, h) * 0.06f
        val innerW = w - 2 * pad
        val innerH = h - 2 * pad

        if (p.done) {
            // Past zero: show the done label, or nothing without one.
            val doneLabel = widget.doneText ?: return@BoxWithConstraints
            // The label may fill half the inner height, centred.
            Box(Modifier.fillMaxSize().padding(with(d) { pad.toDp() }), contentAlignment = Alignment.Center) {
                FitText(doneLabel, textCol, innerW, innerH * 0.5f, weight = FontWeight.Bold, align = TextAlign.Center)
            }
            return@BoxWithConstraints
        }

        // Days appear only when positive; hours, minutes and seconds always appear, zero-padded to
        // two digits and paired with a unit label, giving three or four cells.
        val units = buildList {
            if (p.days > 0) add("${p.days}" to CountdownMath.plural(p.days, "", "", ""))
            add(p.hours.toString().padStart(2, '0') to CountdownMath.plural(p.hours, "", "", ""))
            add(p.minutes.toString().padStart(2, '0') to CountdownMath.plural(p.minutes, "", "", ""))
            add(p.seconds.toString().padStart(2, '0') to CountdownMath.plural(p.seconds, "", "", ""))
        }
        // The title takes 24% of the inner height when present.
        val titleH = if (widget.title != null) innerH * 0.24f else 0f
        val cellsH = innerH - titleH
        val gap = innerW * 0.025f
        // Cells share the width with gaps of 2.5% and are at most 1.15 times as tall as they are
        // wide. E.g. innerW 400 with 4 cells gives a 10 px gap, cellW (400−30)/4 = 92.5 and cellH
        // at most 106.4.
        val cellW = (innerW - gap * (units.size - 1)) / units.size
        val cellH = minOf(cellsH, cellW * 1.15f)

        Column(
            Modifier.fillMaxSize().padding(with(d) { pad.toDp() }),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            widget.title?.let {
                FitText(it, textCol, innerW, titleH * 0.75f, weight = FontWeight.SemiBold, align = TextAlign.Center)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(with(d) { gap.toDp() }),
                verticalAlignment = Alignment.Top,
            ) {
                units.forEach { (num, name) ->
                    Column(
                        Modifier.size(with(d) { cellW.toDp() }, with(d) { cellH.toDp() })
                            .background(textCol.copy(alpha = 0.12f), RoundedCornerShape(12)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // The number may fill 52% of the cell height and the unit label 17%.
                        FitText(num, textCol, cellW * 0.82f, cellH * 0.52f,
                            weight = FontWeight.Bold, align = TextAlign.Center)
                        FitText(name, textCol.copy(alpha = 0.75f), cellW * 0.86f, cellH * 0.17f,
                            align = TextAlign.Center)
                    }
                }
            }
        }
    }
}
