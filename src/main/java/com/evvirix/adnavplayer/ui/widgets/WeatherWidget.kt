/*
 * Renders the weather widget from a WeatherData snapshot in one of three modes, drawing every icon
 * itself with Canvas primitives so no fonts or emoji are needed. WeatherWidget reads the pixel
 * size from BoxWithConstraints, removes padding and passes the inner width and height down as
 * floats. Each layout sizes its text through FitText with a pixel width and height budget. HOURS
 * and DAYS turn entries into (label, condition, temperature text) triples for ColumnsLayout; it
 * returns null on an empty list, so the caller falls back to NowLayout through the elvis operator.
 */
package com.evvirix.adnavplayer.ui.widgets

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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.evvirix.adnavplayer.playback.LayoutWidget
import com.evvirix.adnavplayer.playback.WeatherCondition
import com.evvirix.adnavplayer.playback.WeatherData
import com.evvirix.adnavplayer.playback.WeatherMode
import java.util.Calendar
import java.util.Locale
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

private val SUN = Color(0xFFFFC83D)
private val CLOUD_LIGHT = Color(0xFFF2F5F9)
private val CLOUD_DARK = Color(0xFFB9C4D0)
private val RAIN = Color(0xFF5AB4FF)
private val SNOW = Color(0xFFFFFFFF)
private val BOLT = Color(0xFFFFD400)
/**
 * Locale handed to Calendar.getInstance in dayLabel.
 */
private val RU = Locale.forLanguageTag("")

/** Виджет погоды: текущая погода, почасовой или подневной прогноз. */
@Composable
fun WeatherWidget(widget: LayoutWidget.Weather, data: WeatherData) {
    // Converted once from the packed ARGB int; children derive dimmer variants from it with
    // copy(alpha).
    val textColor = Color(widget.textArgb)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Constraints are in pixels, so every size passed down stays a pixel float and is
        // converted to dp only at Modifier calls through LocalDensity.
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        // Padding is 7% of the shorter side on each edge; for example, 400×200 gives a pad of 14
        // and an inner area of 372×172.
        val pad = min(w, h) * 0.07f
        Box(Modifier.fillMaxSize().padding(with(LocalDensity.current) { pad.toDp() })) {
            // The inner size is worked out by hand because w and h were read before the padding
            // modifier was applied.
            val iw = w - pad * 2
            val ih = h - pad * 2
            when (widget.mode) {
                WeatherMode.NOW -> NowLayout(data, widget.showCity, textColor, iw, ih)
                // Each hour becomes one triple, with at most 8 columns shown.
                WeatherMode.HOURS -> data.hours
                    .map { Triple(it.label, it.condition, WidgetFormat.temperature(it.tempC)) }
                    .let { cols ->
                        ColumnsLayout(cols, if (widget.showCity) data.city else null, textColor, iw, ih, maxColumns = 8)
                            ?: NowLayout(data, widget.showCity, textColor, iw, ih)
                    }
                // Max and min are joined by '|' into one string; ColumnsLayout looks for that
                // character to draw the two-part day cell, and the index lets dayLabel treat the
                // first day separately.
                WeatherMode.DAYS -> data.days
                    .mapIndexed { i, d ->
                        Triple(dayLabel(d.date, i), d.condition, "${WidgetFormat.temperature(d.maxC)}|${WidgetFormat.temperature(d.minC)}")
                    }
                    .let { cols ->
                        ColumnsLayout(cols, if (widget.showCity) data.city else null, textColor, iw, ih, maxColumns = 5)
                            ?: NowLayout(data, widget.showCity, textColor, iw, ih)
                    }
            }
        }
    }
}

/**
 * Prefers data.now; without it, draws the first hourly entry with no city or details; with
 * neither, draws nothing.
 */
@Composable
private fun NowLayout(data: WeatherData, showCity: Boolean, textColor: Color, w: Float, h: Float) {
    // The return inside let exits NowLayout itself, so the trailing ?: return is reached only when
    // hours is empty too.
    val now = data.now ?: data.hours.firstOrNull()?.let {
        WeatherIconTempRow(it.condition, WidgetFormat.temperature(it.tempC), it.condition.ru, null, null, textColor, w, h)
        return
    } ?: return
    // Feels-like and wind (rounded by Math.round) go into one line; an empty result becomes null,
    // so WeatherIconTempRow drops the line and enlarges the temperature.
    val details = buildString {
        now.feelsC?.let { append("ощущается ${WidgetFormat.temperature(it)}") }
        now.windMs?.let { if (isNotEmpty()) append(""); append(Math.round(it)).append("") }
    }.ifEmpty { null }
    WeatherIconTempRow(now.condition, WidgetFormat.temperature(now.tempC), now.condition.ru,
        if (showCity) data.city else null, details, textColor, w, h)
}

/** Большая иконка + температура; ландшафт — рядом (горизонтально), портрет — столбиком. */
@Composable
private fun WeatherIconTempRow(
    condition: WeatherCondition, temp: String, label: String, city: String?,
    details: String?, textColor: Color, w: Float, h: Float,
) {
    val density = LocalDensity.current
    // Aspect ratio picks the arrangement: 372×172 gives 2.16, so icon and text sit side by side;
    // 200×200 gives 1.0, so they stack.
    if (w / h >= 1.35f) {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // Icon is capped by full height and 40% of width; at 372×172 that is 148.8, the gap is
            // 17.9 and textW is about 205.3.
            val iconSize = min(h, w * 0.40f)
            val gapFraction = 0.12f
            val textW = w - iconSize - iconSize * gapFraction
            // The temperature height shrinks as optional lines appear, so the stack stays within
            // h: with city and details, 0.15+0.42+0.17+0.14 = 0.88 of h.
            val tempFrac = when (listOfNotNull(city, details).size) { 0 -> 0.62f; 1 -> 0.50f; else -> 0.42f }
            WeatherIcon(condition, Modifier.size(with(density) { iconSize.toDp() }))
            Box(Modifier.width(with(density) { (iconSize * gapFraction).toDp() }))
            Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                if (city != null) FitText(city, textColor.copy(alpha = 0.8f), textW, h * 0.15f, weight = FontWeight.Medium)
                FitText(temp, textColor, textW, h * tempFrac, weight = FontWeight.Bold)
                FitText(label, textColor.copy(alpha = 0.9f), textW, h * 0.17f)
                if (details != null) FitText(details, textColor.copy(alpha = 0.7f), textW, h * 0.14f)
            }
        }
    } else {
        // Portrait heights total at most 0.08+0.46+0.24+0.09+0.075 = 0.945 of h, centred
        // vertically.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            if (city != null) FitText(city, textColor.copy(alpha = 0.8f), w, h * 0.08f, align = TextAlign.Center, weight = FontWeight.Medium)
            val iconSize = min(w, h * 0.46f)
            WeatherIcon(condition, Modifier.size(with(density) { iconSize.toDp() }))
            FitText(temp, textColor, w, h * 0.24f, align = TextAlign.Center, weight = FontWeight.Bold)
            FitText(label, textColor.copy(alpha = 0.9f), w, h * 0.09f, align = TextAlign.Center)
            details?.substringBefore("")?.let { FitText(it, textColor.copy(alpha = 0.7f), w, h * 0.075f, align = TextAlign.Center) }
        }
    }
}

/**
 * Универсальное «иконки + данные столбцами» — для часов и дней. Столбцов рисуем столько, сколько
 * влезает по ширине (не меньше одного); для пустого списка — null (fallback).
 * maxColumns — потолок (HOURS ≤8, DAYS ≤5).
 */
@Composable
private fun ColumnsLayout(
    cols: List<Triple<String, WeatherCondition, String>>,
    city: String?,
    textColor: Color,
    w: Float,
    h: Float,
    maxColumns: Int,
): Unit? {
    // A null result tells the caller nothing was drawn, which is why the return type is Unit?.
    if (cols.isEmpty()) return null
    val density = LocalDensity.current
    // The header takes 16% of the height only when a city is shown.
    val headerH = if (city != null) h * 0.16f else 0f
    val bodyH = h - headerH
    val itemH = bodyH * 0.55f
    // Each column is assumed to be about itemH wide; with 372×172 and no city, itemH is 94.6,
    // 372/94.6 = 3.93, so 3 columns of width 124, clamped to 1..maxColumns.
    val fit = (w / itemH).toInt().coerceIn(1, maxColumns)
    // Keeps the first entries in order; when fewer than fit exist, itemW divides by the real
    // count, so columns still span the full width.
    val shown = cols.take(fit)
    val itemW = w / shown.size
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (city != null) {
            FitText(city, textColor.copy(alpha = 0.85f), w, headerH * 0.8f, weight = FontWeight.Medium)
        }
        // Fixed at bodyH so the cells' SpaceEvenly spreads leftover height below the header.
        Row(Modifier.fillMaxWidth().height(with(density) { bodyH.toDp() }), verticalAlignment = Alignment.Top) {
            shown.forEach { (label, condition, temps) ->
                Column(
                    Modifier.width(with(density) { itemW.toDp() }).fillMaxSize(),
                    verticalArrangement = Arrangement.SpaceEvenly,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Label, icon and temperature use 0.18+0.42+0.22 = 0.82 of bodyH, with the
                    // rest spread evenly.
                    FitText(label, textColor.copy(alpha = 0.8f), itemW * 0.9f, bodyH * 0.18f, align = TextAlign.Center)
                    // The icon is bounded by 70% of the column width and 42% of the body height.
                    val iconSize = min(itemW * 0.7f, bodyH * 0.42f)
                    WeatherIcon(condition, Modifier.size(with(density) { iconSize.toDp() }))
                    // Only day entries built in WeatherWidget's DAYS branch contain '|'; hour
                    // entries take the else branch.
                    if (temps.contains('|')) {
                        val (hi, lo) = temps.split(*charArrayOf())
                        // Дневной столбик: макс жирным, мин мельче и бледнее — в одну строку.
                        Row(verticalAlignment = Alignment.Bottom) {
                            // 0.5 + 0.04 + 0.4 = 0.94 of itemW, so the pair stays inside its
                            // column.
                            FitText(hi, textColor, itemW * 0.5f, bodyH * 0.22f, weight = FontWeight.Bold)
                            Box(Modifier.width(with(density) { (itemW * 0.04f).toDp() }))
                            FitText(lo, textColor.copy(alpha = 0.55f), itemW * 0.4f, bodyH * 0.17f, weight = FontWeight.Bold)
                        }
                    } else {
                        FitText(temps, textColor, itemW * 0.92f, bodyH * 0.22f, align = TextAlign.Center, weight = FontWeight.Bold)
                    }
                }
            }
        }
    }
    // The explicit Unit marks that the layout was drawn, as opposed to null.
    return Unit
}

/** Подпись дня: день недели и число; для индекса 0 — отдельная подпись. */
private fun dayLabel(date: String, index: Int): String {
    // The first entry gets its fixed label without parsing the date.
    if (index == 0) return ""
    val parts = date.split(*charArrayOf())
    // Expects year, month and day in that order; a wrong part count or any non-numeric part
    // returns the raw date string.
    if (parts.size != 3) return date
    val cal = Calendar.getInstance(RU)
    // Clears fields from getInstance so only the set date affects the result; the month is 1-based
    // in the input and 0-based in Calendar, hence the -1.
    cal.clear()
    cal.set(parts[0].toIntOrNull() ?: return date, (parts[1].toIntOrNull() ?: return date) - 1, parts[2].toIntOrNull() ?: return date)
    // DAY_OF_WEEK runs 1..7 starting with Sunday, so -1 indexes a seven-entry array whose first
    // slot is Sunday.
    val wd = arrayOf("", "", "", "", "", "", "")[cal.get(Calendar.DAY_OF_WEEK) - 1]
    return "$wd ${cal.get(Calendar.DAY_OF_MONTH)}"
}

/** Векторная иконка погоды — рисуется сама, вообще без зависимости от шрифтов/эмодзи. */
@Composable
fun WeatherIcon(condition: WeatherCondition, modifier: Modifier) {
    Canvas(modifier) {
        drawWeather(condition)
    }
}

/**
 * Draws inside the largest centred square; p maps unit coordinates into it, so on a 200×100 canvas
 * s = 100, ox = 50, oy = 0 and p(0.5, 0.5) is (100, 50).
 */
fun DrawScope.drawWeather(condition: WeatherCondition) {
    val s = min(size.width, size.height)
    val ox = (size.width - s) / 2f
    val oy = (size.height - s) / 2f
    fun p(x: Float, y: Float) = Offset(ox + x * s, oy + y * s)
    when (condition) {
        WeatherCondition.CLEAR -> drawSun(p(0.5f, 0.5f), s * 0.2f, s)
        WeatherCondition.PARTLY_CLOUDY -> {
            // The smaller sun sits upper-left; the cloud is drawn after it and paints over its
            // lower part.
            drawSun(p(0.36f, 0.36f), s * 0.15f, s)
            drawCloud(p(0.56f, 0.62f), s * 0.62f, CLOUD_LIGHT)
        }
        WeatherCondition.CLOUDY -> {
            // The darker back cloud is drawn first so the lighter front one covers it.
            drawCloud(p(0.38f, 0.42f), s * 0.5f, CLOUD_DARK)
            drawCloud(p(0.56f, 0.6f), s * 0.66f, CLOUD_LIGHT)
        }
        WeatherCondition.FOG -> {
            drawCloud(p(0.5f, 0.4f), s * 0.62f, CLOUD_DARK)
            // Each fog line is 0.11 lower and 0.04 shorter per side; i = 2 gives y 0.88 from x
            // 0.26 to 0.74.
            for (i in 0..2) {
                val y = 0.66f + i * 0.11f
                drawLine(CLOUD_LIGHT, p(0.18f + i * 0.04f, y), p(0.82f - i * 0.04f, y), strokeWidth = s * 0.055f, cap = StrokeCap.Round)
            }
        }
        WeatherCondition.DRIZZLE -> {
            drawCloud(p(0.5f, 0.4f), s * 0.66f, CLOUD_LIGHT)
            // i % 2 drops the middle drop 0.06 lower than its neighbours.
            for (i in 0..2) drawCircle(RAIN, s * 0.04f, p(0.32f + i * 0.18f, 0.76f + (i % 2) * 0.06f))
        }
        WeatherCondition.RAIN -> {
            drawCloud(p(0.5f, 0.38f), s * 0.66f, CLOUD_DARK)
            for (i in 0..2) {
                val x = 0.32f + i * 0.18f
                // The top of each streak is 0.04 right and the bottom 0.04 left, giving a slant.
                drawLine(RAIN, p(x + 0.04f, 0.66f), p(x - 0.04f, 0.88f), strokeWidth = s * 0.06f, cap = StrokeCap.Round)
            }
        }
        WeatherCondition.SNOW -> {
            drawCloud(p(0.5f, 0.38f), s * 0.66f, CLOUD_LIGHT)
            for (i in 0..2) drawFlake(p(0.3f + i * 0.2f, 0.78f + (i % 2) * 0.05f), s * 0.07f)
        }
        WeatherCondition.THUNDER -> {
            drawCloud(p(0.5f, 0.36f), s * 0.66f, CLOUD_DARK)
            // Uses the same mapping as p, written out with ox and oy, as a closed seven-point
            // polygon filled in BOLT.
            val bolt = Path().apply {
                moveTo(ox + 0.54f * s, oy + 0.52f * s)
                lineTo(ox + 0.38f * s, oy + 0.74f * s)
                lineTo(ox + 0.5f * s, oy + 0.74f * s)
                lineTo(ox + 0.42f * s, oy + 0.95f * s)
                lineTo(ox + 0.66f * s, oy + 0.66f * s)
                lineTo(ox + 0.53f * s, oy + 0.66f * s)
                lineTo(ox + 0.62f * s, oy + 0.52f * s)
                close()
            }
            drawPath(bolt, BOLT)
        }
    }
}

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawSun(c: Offset, r: Float, s: Float) {
    // Eight rays every 45° run from 1.45r to 1.95r, leaving a gap around the disc drawn
    // afterwards.
    for (i in 0 until 8) {
        val a = Math.toRadians(i * 45.0)
        drawLine(
            SUN,
            Offset(c.x + cos(a).toFloat() * r * 1.45f, c.y + sin(a).toFloat() * r * 1.45f),
            Offset(c.x + cos(a).toFloat() * r * 1.95f, c.y + sin(a).toFloat() * r * 1.95f),
            strokeWidth = s * 0.05f, cap = StrokeCap.Round,
        )
    }
    drawCircle(SUN, r, c)
}

/** Облако из круглых «пузырей» на скруглённом основании. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawCloud(c: Offset, w: Float, color: Color) {
    // Sizes scale with w; for w = 100, baseH is 42, the base rectangle starts 6.3 above c.y and is
    // 23.1 tall, and the bumps have radii 20, 27 and 17.
    val baseH = w * 0.42f
    val baseTop = c.y - baseH * 0.15f
    drawRoundRect(color, topLeft = Offset(c.x - w / 2f, baseTop), size = Size(w, baseH * 0.55f), cornerRadius = CornerRadius(baseH * 0.3f))
    drawCircle(color, w * 0.2f, Offset(c.x - w * 0.2f, c.y - baseH * 0.05f))
    drawCircle(color, w * 0.27f, Offset(c.x + w * 0.05f, c.y - baseH * 0.3f))
    drawCircle(color, w * 0.17f, Offset(c.x + w * 0.3f, c.y))
}

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawFlake(c: Offset, r: Float) {
    // Three lines through the centre at 0°, 60° and 120° make six arms of length r, each stroked
    // at 35% of r.
    for (i in 0 until 3) {
        val a = Math.toRadians(i * 60.0)
        val dx = cos(a).toFloat() * r
        val dy = sin(a).toFloat() * r
        drawLine(SNOW, Offset(c.x - dx, c.y - dy), Offset(c.x + dx, c.y + dy), strokeWidth = r * 0.35f, cap = StrokeCap.Round)
    }
}
