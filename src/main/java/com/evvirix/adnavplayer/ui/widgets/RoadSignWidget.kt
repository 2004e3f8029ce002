/*
 * Draws a road-sign panel: a themed rounded frame holding one or more stacked rows, each with an
 * optional direction arrow, an icon plate, a label and an optional distance. RoadSignWidget takes
 * the theme's colors and sizes the frame from the smaller side of its pixel constraints. It then
 * splits the inner height equally among the rows and puts thin rules between them. RoadRow places
 * the arrow and the plate, then measures the label and the distance together and scales them down
 * to the width that is left. drawArrow and drawRoadIcon paint glyphs inside a centered square
 * using fractional coordinates; each icon is drawn in the sign's background color on a plate
 * filled with the sign's ink color.
 */
package com.evvirix.adnavplayer.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.evvirix.adnavplayer.playback.LayoutWidget
import com.evvirix.adnavplayer.playback.RoadDirection
import com.evvirix.adnavplayer.playback.RoadIcon
import com.evvirix.adnavplayer.playback.RoadSignFormat
import com.evvirix.adnavplayer.playback.RoadSignTheme

/**
 * Each theme pairs a sign color with a contrasting one; the yellow and white themes use
 * near-black, the others use white.
 */
private fun colors(theme: RoadSignTheme): SignColors = when (theme) {
    RoadSignTheme.BLUE -> SignColors(Color(0xFF1C5BAA), Color.White)
    RoadSignTheme.GREEN -> SignColors(Color(0xFF0F7A3D), Color.White)
    RoadSignTheme.BROWN -> SignColors(Color(0xFF7A4825), Color.White)
    RoadSignTheme.YELLOW -> SignColors(Color(0xFFF6C400), Color(0xFF111111))
    RoadSignTheme.WHITE -> SignColors(Color.White, Color(0xFF111111))
}

@Composable
fun RoadSignWidget(widget: LayoutWidget.RoadSign) {
    val c = colors(widget.theme)
    // Pixel constraints are read here so that radius, padding and border all scale with the
    // smaller side; for a 400×200 px area, minSide is 200, radius 14, framePad 6 and borderWidth
    // max(2, 4.4) = 4.4.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val totalW = constraints.maxWidth.toFloat()
        val totalH = constraints.maxHeight.toFloat()
        val minSide = minOf(totalW, totalH)
        val radius = (minSide * 0.07f)
        val framePad = (minSide * 0.03f)
        val borderWidth = maxOf(2f, minSide * 0.022f)

        // Modifier order matters: the fill is painted over the full size with the outer radius,
        // then padding insets everything after it, so the border is drawn inside the fill. Its
        // radius is reduced by framePad (14 − 6 = 8 in the example) so the inner outline follows
        // the outer curve, and it is clamped so it never goes negative.
        val frameModifier = Modifier
            .fillMaxSize()
            .background(c.bg, RoundedCornerShape(with(density) { radius.toDp() }))
            .padding(with(density) { framePad.toDp() })
            .border(
                with(density) { borderWidth.toDp() },
                c.fg,
                RoundedCornerShape(with(density) { (radius - framePad).coerceAtLeast(0f).toDp() })
            )

        Box(frameModifier, contentAlignment = Alignment.TopStart) {
            // innerW and innerH are the area inside the frame padding; the border is drawn inside
            // this area, so both content paddings below include borderWidth to keep rows off it.
            val innerW = totalW - framePad * 2
            val innerH = totalH - framePad * 2
            val hPad = borderWidth + innerW * 0.04f
            val vPad = borderWidth + innerH * 0.06f
            // Rows share the padded height equally; in the example innerH is 188 and vPad is 4.4 +
            // 11.28 = 15.68, so two rows get (188 − 31.36) / 2 ≈ 78.3 px each.
            val rowH = (innerH - 2f * vPad) / widget.rows.size
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = with(density) { hPad.toDp() }, vertical = with(density) { vPad.toDp() }),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A rule is inserted only before rows after the first, so n rows get n − 1
                // separators. Each is half the border width but at least 1 px, drawn in the ink
                // color at 55% alpha.
                widget.rows.forEachIndexed { idx, row ->
                    if (idx > 0) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(with(density) { maxOf(1f, borderWidth * 0.5f).toDp() })
                                .background(c.fg.copy(alpha = 0.55f))
                        )
                    }
                    // The row width handed down is the inner width minus the horizontal content
                    // padding on both sides, which is the space the row's own layout math works
                    // against.
                    RoadRow(
                        direction = row.direction, icon = row.icon, text = row.text,
                        distance = RoadSignFormat.distance(row.distanceM),
                        colors = c, rowWidth = innerW - hPad * 2, rowHeight = rowH
                    )
                }
            }
        }
    }
}

/**
 * Every size in a row is a fraction of rowHeight: icon 74%, gap 16%, text cap 42%. For rowHeight
 * 78.3 these are about 57.9, 12.5 and 32.9 px.
 */
@Composable
private fun RoadRow(direction: RoadDirection, icon: RoadIcon, text: String, distance: String?,
                    colors: SignColors, rowWidth: Float, rowHeight: Float) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val iconSize = rowHeight * 0.74f
    val gap = rowHeight * 0.16f

    // Largest text size within the row (px)
    val textMaxPx = rowHeight * 0.42f

    Row(
        Modifier
            .fillMaxWidth()
            .height(with(density) { rowHeight.toDp() }),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // used collects the width taken by the arrow and the plate, so freeW is exactly what
        // remains for the label and the distance.
        var used = 0f
        // With NONE the arrow and its gap are left out entirely instead of reserving empty space,
        // so the plate moves to the start of the row.
        if (direction != RoadDirection.NONE) {
            Canvas(
                Modifier.size(with(density) { iconSize.toDp() }),
                onDraw = { drawArrow(direction, colors.fg) }
            )
            Box(Modifier.width(with(density) { gap.toDp() }))
            used += iconSize + gap
        }
        // The plate is filled with the ink color and given corners at 14 percent; the icon inside
        // is drawn with the sign color and inset by 12% of the plate size.
        Box(
            Modifier
                .size(with(density) { iconSize.toDp() })
                .background(colors.fg, RoundedCornerShape(14)),
            contentAlignment = Alignment.Center
        ) {
            Canvas(
                Modifier
                    .fillMaxSize()
                    .padding(with(density) { (iconSize * 0.12f).toDp() }),
                onDraw = { drawRoadIcon(icon, colors.bg, colors.fg) }
            )
        }
        Box(Modifier.width(with(density) { gap.toDp() }))
        used += iconSize + gap
        val freeW = rowWidth - used

        // The zero font size is never used directly; every measurement copies this style with an
        // explicit size.
        val baseStyle = remember { TextStyle(fontWeight = FontWeight.Bold, fontSize = 0.sp) }
        // The result is recomputed only when the inputs change. Both strings are measured on a
        // single unwrapped line at the cap size, a gap of 60% of the cap is added when a distance
        // exists, and one shared ratio, capped at 1, only ever shrinks them. Example: freeW 300,
        // label 250, distance 80, gap 20 gives need 350 and ratio 294/350 = 0.84, so the distance
        // box is 80 × 0.84 × 1.03 ≈ 69.2 and the gap is 16.8.
        val (textSize, distSize, distGap) = remember(distance, text, freeW, rowHeight, density) {
            // px are converted to sp with the current density, so the measured widths use the same
            // pixel scale as freeW.
            fun sp(px: Float) = with(density) { px.toSp() }
            val textW = measurer.measure(text, baseStyle.copy(fontSize = sp(textMaxPx)), softWrap = false, maxLines = 1).size.width.toFloat()
            val distW = distance?.let { measurer.measure(it, baseStyle.copy(fontSize = sp(textMaxPx)), softWrap = false, maxLines = 1).size.width.toFloat() } ?: 0f
            val gapPx = if (distance != null) textMaxPx * 0.60f else 0f
            // need is clamped to at least 1 below, so empty strings do not cause a division by
            // zero.
            val need = textW + distW + gapPx
            // Scale down to fit the free width (2% margin) so nothing is cut off
            val ratio = minOf(1f, (freeW * 0.98f) / need.coerceAtLeast(1f))
            Triple(textMaxPx * ratio, distW * ratio * 1.03f, gapPx * ratio)
        }
        // The label gets whatever the distance box and its gap leave, but at least 1 px; with no
        // distance, both are 0 and the label zone is the whole free width.
        val textZone = (freeW - distSize - distGap).coerceAtLeast(1f)
        Box(Modifier.width(with(density) { textZone.toDp() }), contentAlignment = Alignment.CenterStart) {
            // The label is capped at half the row height vertically and at the shared scaled size,
            // so its font size matches the distance's.
            FitText(text = text, color = colors.fg, maxWidthPx = textZone, maxHeightPx = rowHeight * 0.5f,
                weight = FontWeight.Bold, maxPx = textSize)
        }
        if (distance != null) {
            Box(Modifier.width(with(density) { distGap.toDp() }))
            // End alignment keeps the distance flush against the row's right edge even when its
            // text is narrower than the box.
            Box(Modifier.width(with(density) { distSize.toDp() }), contentAlignment = Alignment.CenterEnd) {
                // The distance shares the text's font cap so both read at the same size.
                FitText(text = distance, color = colors.fg, maxWidthPx = distSize, maxHeightPx = rowHeight * 0.5f,
                    weight = FontWeight.Bold, maxPx = textSize, align = TextAlign.End)
            }
        }
    }
}

// ============ Direction glyphs (coordinates are fractions of the centered square) ============
fun DrawScope.drawArrow(direction: RoadDirection, color: Color) {
    // s is the side of the largest square centered in the canvas, and ox/oy shift the origin to
    // that square, so p(0.5, 0.5) is always the center. The stroke is 15% of the side.
    val s = minOf(size.width, size.height)
    val ox = (size.width - s) / 2f
    val oy = (size.height - s) / 2f
    fun p(x: Float, y: Float) = Offset(ox + s * x, oy + s * y)
    val stroke = s * 0.15f

    // Butt caps end the shaft exactly at its endpoint, so the only overlap with the arrowhead is
    // the one built into the coordinates.
    fun shaft(from: Offset, to: Offset) {
        val pts = listOf(from, to)
        val path = Path()
        path.moveTo(pts[0].x, pts[0].y)
        for (i in 1 until pts.size) path.lineTo(pts[i].x, pts[i].y)
        drawPath(path, color, style = Stroke(width = stroke, cap = StrokeCap.Butt, join = StrokeJoin.Round))
    }

    // Fills a triangle pointing along the unit vector (dx, dy). The base center sits back·s behind
    // the tip, and (−dy, dx) is that vector rotated 90°, giving the two base corners half·s to
    // each side. For STRAIGHT, tip (0.5, 0.06) gives a base at y 0.40 with corners at x 0.26 and
    // 0.74.
    fun head(tip: Offset, dx: Float, dy: Float, back: Float = 0.34f, half: Float = 0.24f) {
        val base = Offset(tip.x - dx * back * s, tip.y - dy * back * s)
        val nx = -dy; val ny = dx
        val path = Path().apply {
            moveTo(tip.x, tip.y)
            lineTo(base.x + nx * half * s, base.y + ny * half * s)
            lineTo(base.x - nx * half * s, base.y - ny * half * s)
            close()
        }
        drawPath(path, color)
    }

    when (direction) {
        RoadDirection.STRAIGHT -> {
            // The shaft stops at 0.36 while the head's base is at 0.40, so the two overlap by 0.04
            // and no seam shows; LEFT and RIGHT use the same spacing sideways.
            shaft(p(0.5f, 0.94f), p(0.5f, 0.36f)); head(p(0.5f, 0.06f), 0f, -1f)
        }
        RoadDirection.LEFT -> {
            shaft(p(0.94f, 0.5f), p(0.36f, 0.5f)); head(p(0.06f, 0.5f), -1f, 0f)
        }
        RoadDirection.RIGHT -> {
            shaft(p(0.06f, 0.5f), p(0.64f, 0.5f)); head(p(0.94f, 0.5f), 1f, 0f)
        }
        // The main stem is moved right to x 0.64 to leave room for a 45° branch, which leaves the
        // stem at y 0.72.
        RoadDirection.STRAIGHT_LEFT -> {
            // straight up with head, then branch up-left with head
            shaft(p(0.64f, 0.96f), p(0.64f, 0.32f)); head(p(0.64f, 0.04f), 0f, -1f, 0.28f, 0.20f)
            shaft(p(0.64f, 0.72f), p(0.27f, 0.35f))
            // 0.7071 is the unit 45° vector; with back 0.26 the head's base lands near (0.284,
            // 0.364), just past where the branch shaft ends at (0.27, 0.35).
            head(p(0.10f, 0.18f), -0.7071f, -0.7071f, 0.26f, 0.19f)
        }
        // This case mirrors STRAIGHT_LEFT across x = 0.5.
        RoadDirection.STRAIGHT_RIGHT -> {
            shaft(p(0.36f, 0.96f), p(0.36f, 0.32f)); head(p(0.36f, 0.04f), 0f, -1f, 0.28f, 0.20f)
            shaft(p(0.36f, 0.72f), p(0.73f, 0.35f))
            head(p(0.90f, 0.18f), 0.7071f, -0.7071f, 0.26f, 0.19f)
        }
        // The path goes up the right leg at x 0.72, then arcs over a circle centered at (0.5,
        // 0.40) with radius 0.22. The arc starts at 0° (the right side), and its −180° sweep
        // passes over the top to the left side. The path then comes down the left leg to 0.64,
        // where the downward head (base at 0.60) overlaps it.
        RoadDirection.U_TURN -> {
            val path = Path().apply {
                moveTo(ox + s * 0.72f, oy + s * 0.96f)
                lineTo(ox + s * 0.72f, oy + s * 0.40f)
                arcTo(
                    Rect(ox + s * 0.28f, oy + s * 0.18f, ox + s * 0.72f, oy + s * 0.62f),
                    0f, -180f, false
                )
                lineTo(ox + s * 0.28f, oy + s * 0.64f)
            }
            drawPath(path, color, style = Stroke(width = stroke, cap = StrokeCap.Butt, join = StrokeJoin.Round))
            head(p(0.28f, 0.92f), 0f, 1f, 0.32f, 0.22f)
        }
        // Nothing is drawn; RoadRow also skips the arrow canvas for this value.
        RoadDirection.NONE -> Unit
    }
}

// ============ Action icons (coordinates are fractions of the centered square) ============
fun DrawScope.drawRoadIcon(icon: RoadIcon, c: Color, plate: Color) {
    // c is the color the icon is painted in, while plate repaints shapes in the plate's own color
    // so they show as holes, such as windows and doors.
    val s = minOf(size.width, size.height)
    val ox = (size.width - s) / 2f
    val oy = (size.height - s) / 2f
    fun p(x: Float, y: Float) = Offset(ox + s * x, oy + s * y)

    // The position and size arguments and the corner radius are all fractions of s, just like p.
    fun r(x: Float, y: Float, w: Float, h: Float, ro: Float = 0f) =
        drawRoundRect(c, p(x, y), Size(s * w, s * h), CornerRadius(ro * s))

    fun line(x1: Float, y1: Float, x2: Float, y2: Float, wd: Float) =
        drawLine(c, p(x1, y1), p(x2, y2), strokeWidth = wd * s, cap = StrokeCap.Round)

    // Takes flattened x, y pairs and expects an even count of at least two values; the shape is
    // closed and filled.
    fun poly(vararg pts: Float) {
        val path = Path()
        path.moveTo(ox + pts[0] * s, oy + pts[1] * s)
        var i = 2
        while (i < pts.size) { path.lineTo(ox + pts[i] * s, oy + pts[i + 1] * s); i += 2 }
        path.close()
        drawPath(path, c)
    }

    // The builder receives an empty Path and must add ox and oy itself, because its coordinates
    // are absolute rather than fractions.
    fun stroked(pathBuilder: Path.() -> Unit, wd: Float) {
        val path = Path().apply(pathBuilder)
        drawPath(path, c, style = Stroke(width = wd * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }

    when (icon) {
        RoadIcon.FUEL -> {
            r(0.16f, 0.12f, 0.44f, 0.80f, 0.06f)
            // This plate-colored rectangle cuts a window into the pump body drawn just before it.
            drawRoundRect(plate, p(0.24f, 0.20f), Size(s * 0.28f, s * 0.20f), CornerRadius(s * 0.03f))
            r(0.10f, 0.86f, 0.56f, 0.08f)
            line(0.60f, 0.34f, 0.80f, 0.42f, 0.07f)
            line(0.80f, 0.42f, 0.80f, 0.78f, 0.07f)
            line(0.80f, 0.78f, 0.68f, 0.78f, 0.07f)
        }
        RoadIcon.MUSEUM -> {
            poly(0.06f, 0.34f, 0.5f, 0.08f, 0.94f, 0.34f)
            r(0.10f, 0.84f, 0.80f, 0.10f)
            // The four columns start 0.20 apart, each 0.10 wide, so their x extents run from 0.15
            // to 0.85.
            for (i in 0 until 4) r(0.15f + i * 0.20f, 0.38f, 0.10f, 0.44f)
        }
        RoadIcon.HOSPITAL -> {
            r(0.18f, 0.10f, 0.16f, 0.80f)
            r(0.66f, 0.10f, 0.16f, 0.80f)
            r(0.30f, 0.42f, 0.40f, 0.16f)
        }
        RoadIcon.PHARMACY -> {
            r(0.38f, 0.10f, 0.24f, 0.80f, 0.04f)
            r(0.10f, 0.38f, 0.80f, 0.24f, 0.04f)
        }
        RoadIcon.PARKING -> {
            stroked({
                moveTo(ox + s * 0.30f, oy + s * 0.92f)
                lineTo(ox + s * 0.30f, oy + s * 0.10f)
                lineTo(ox + s * 0.52f, oy + s * 0.10f)
                // The bowl of the P is a half circle centered at (0.55, 0.33) with radius 0.23,
                // swept clockwise from the top (−90°) to the bottom. The path then returns to the
                // stem at y 0.56.
                arcTo(Rect(ox + s * 0.32f, oy + s * 0.10f, ox + s * 0.78f, oy + s * 0.56f), -90f, 180f, false)
                lineTo(ox + s * 0.30f, oy + s * 0.56f)
            }, 0.15f)
        }
        RoadIcon.FOOD -> {
            line(0.30f, 0.10f, 0.30f, 0.90f, 0.08f)
            line(0.18f, 0.10f, 0.18f, 0.36f, 0.06f); line(0.42f, 0.10f, 0.42f, 0.36f, 0.06f)
            line(0.18f, 0.36f, 0.42f, 0.36f, 0.06f)
            poly(0.66f, 0.08f, 0.82f, 0.18f, 0.82f, 0.54f, 0.70f, 0.54f, 0.70f, 0.90f, 0.62f, 0.90f, 0.62f, 0.12f)
        }
        RoadIcon.HOTEL -> {
            r(0.08f, 0.20f, 0.08f, 0.72f)
            r(0.08f, 0.60f, 0.84f, 0.14f)
            r(0.84f, 0.60f, 0.08f, 0.32f)
            drawCircle(c, s * 0.09f, p(0.30f, 0.48f))
            r(0.44f, 0.40f, 0.48f, 0.16f, 0.06f)
        }
        RoadIcon.SHOP -> {
            r(0.14f, 0.32f, 0.72f, 0.60f, 0.06f)
            stroked({
                addArc(Rect(ox + s * 0.32f, oy + s * 0.08f, ox + s * 0.68f, oy + s * 0.48f), 180f, 180f)
            }, 0.07f)
        }
        RoadIcon.MALL -> {
            line(0.06f, 0.14f, 0.20f, 0.14f, 0.07f)
            poly(0.20f, 0.24f, 0.92f, 0.24f, 0.82f, 0.62f, 0.30f, 0.62f)
            line(0.20f, 0.14f, 0.32f, 0.72f, 0.07f)
            line(0.32f, 0.72f, 0.84f, 0.72f, 0.07f)
            drawCircle(c, s * 0.07f, p(0.38f, 0.86f))
            drawCircle(c, s * 0.07f, p(0.78f, 0.86f))
        }
        RoadIcon.BANK -> {
            poly(0.06f, 0.30f, 0.5f, 0.08f, 0.94f, 0.30f)
            r(0.08f, 0.82f, 0.84f, 0.10f)
            // The three columns are spaced 0.25 apart, so the last one spans 0.70 to 0.81.
            for (i in 0 until 3) r(0.20f + i * 0.25f, 0.36f, 0.11f, 0.42f)
        }
        RoadIcon.SCHOOL -> {
            // open book
            poly(0.50f, 0.22f, 0.92f, 0.12f, 0.92f, 0.78f, 0.50f, 0.88f)
            poly(0.08f, 0.12f, 0.46f, 0.22f, 0.46f, 0.88f, 0.08f, 0.78f)
        }
        RoadIcon.MOSQUE -> {
            // dome + arched door + minaret
            r(0.14f, 0.56f, 0.56f, 0.36f)
            // The door is punched into the body with the plate color and has rounded corners to
            // suggest an arch.
            drawRoundRect(plate, p(0.34f, 0.70f), Size(s * 0.16f, s * 0.22f), CornerRadius(s * 0.08f))
            // With useCenter the arc fills a half-ellipse wedge; its bounds run from y 0.28 to
            // 0.84, so the flat base sits at y 0.56, right on top of the body.
            drawArc(c, 180f, 180f, true, p(0.18f, 0.28f), Size(s * 0.48f, s * 0.56f))
            r(0.76f, 0.24f, 0.12f, 0.68f)
            poly(0.82f, 0.06f, 0.88f, 0.24f, 0.76f, 0.24f)
        }
        RoadIcon.PARK -> {
            drawCircle(c, s * 0.30f, p(0.50f, 0.38f))
            r(0.44f, 0.58f, 0.12f, 0.34f)
        }
        RoadIcon.AIRPORT -> {
            poly(0.50f, 0.04f, 0.56f, 0.12f, 0.56f, 0.38f, 0.94f, 0.58f, 0.94f, 0.66f, 0.56f, 0.54f,
                0.56f, 0.78f, 0.68f, 0.88f, 0.68f, 0.94f, 0.50f, 0.88f, 0.32f, 0.94f, 0.32f, 0.88f,
                0.44f, 0.78f, 0.44f, 0.54f, 0.06f, 0.66f, 0.06f, 0.58f, 0.44f, 0.38f, 0.44f, 0.12f)
        }
        RoadIcon.BUS -> {
            r(0.12f, 0.08f, 0.76f, 0.74f, 0.10f)
            drawRoundRect(plate, p(0.20f, 0.18f), Size(s * 0.60f, s * 0.30f), CornerRadius(s * 0.04f))
            drawCircle(plate, s * 0.05f, p(0.28f, 0.66f)); drawCircle(plate, s * 0.05f, p(0.72f, 0.66f))
            r(0.20f, 0.84f, 0.14f, 0.10f, 0.03f); r(0.66f, 0.84f, 0.14f, 0.10f, 0.03f)
        }
        RoadIcon.TRAIN -> {
            r(0.20f, 0.06f, 0.60f, 0.68f, 0.14f)
            drawRoundRect(plate, p(0.30f, 0.16f), Size(s * 0.40f, s * 0.24f), CornerRadius(s * 0.04f))
            drawCircle(plate, s * 0.05f, p(0.34f, 0.58f)); drawCircle(plate, s * 0.05f, p(0.66f, 0.58f))
            line(0.30f, 0.78f, 0.18f, 0.94f, 0.07f); line(0.70f, 0.78f, 0.82f, 0.94f, 0.07f)
        }
        RoadIcon.REPAIR -> {
            line(0.22f, 0.78f, 0.62f, 0.38f, 0.14f)
            drawCircle(c, s * 0.20f, p(0.70f, 0.30f))
            drawRoundRect(plate, p(0.68f, 0.06f), Size(s * 0.14f, s * 0.24f), CornerRadius(s * 0.03f))
        }
        RoadIcon.WARNING -> {
            stroked({
                moveTo(ox + s * 0.5f, oy + s * 0.08f)
                lineTo(ox + s * 0.94f, oy + s * 0.88f)
                lineTo(ox + s * 0.06f, oy + s * 0.88f)
                close()
            }, 0.09f)
            line(0.5f, 0.38f, 0.5f, 0.60f, 0.09f)
            drawCircle(c, s * 0.055f, p(0.5f, 0.74f))
        }
        RoadIcon.INFO -> {
            drawCircle(c, s * 0.09f, p(0.5f, 0.18f))
            r(0.40f, 0.36f, 0.20f, 0.56f, 0.04f)
        }
        RoadIcon.TOILET -> {
            drawCircle(c, s * 0.08f, p(0.27f, 0.16f))
            r(0.17f, 0.30f, 0.20f, 0.36f, 0.04f)
            r(0.19f, 0.62f, 0.07f, 0.30f); r(0.28f, 0.62f, 0.07f, 0.30f)
            line(0.50f, 0.08f, 0.50f, 0.92f, 0.03f)
            drawCircle(c, s * 0.08f, p(0.73f, 0.16f))
            poly(0.73f, 0.28f, 0.88f, 0.66f, 0.58f, 0.66f)
            r(0.66f, 0.64f, 0.06f, 0.28f); r(0.75f, 0.64f, 0.06f, 0.28f)
        }
        RoadIcon.WIFI -> {
            // three arcs around the dot
            for (i in 0 until 3) {
                // The radii are 0.18, 0.35 and 0.52 around the dot at (0.5, 0.82). The 225°–315°
                // sweep keeps each arc in the upward quadrant, so even the outer one stays within
                // x 0.13–0.87.
                val rr = 0.18f + i * 0.17f
                stroked({
                    addArc(Rect(ox + s * (0.5f - rr), oy + s * (0.82f - rr),
                        ox + s * (0.5f + rr), oy + s * (0.82f + rr)), 225f, 90f)
                }, 0.08f)
            }
            drawCircle(c, s * 0.07f, p(0.5f, 0.82f))
        }
    }
}
