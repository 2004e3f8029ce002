package com.evvirix.adnavplayer.ui.widgets

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Опорный размер (px) для промеров в [fitFontPx]. Размер текста линеен по шрифту:
 * fontSize = REF_PX * maxWidthPx / textWidthPx.
 */
private const val REF_PX = 100f

/**
 * Максимальный эм-размер (px), при котором [text] в [style] (его fontSize игнорится)
 * укладывается в [maxWidthPx] x [maxHeightPx] и не превышает [maxPx]. Одна строка — без переноса.
 * 0 — если текст пуст или места нет.
 */
internal fun fitFontPx(
	measurer: TextMeasurer,
	density: Density,
	text: String,
	style: TextStyle,
	maxWidthPx: Float,
	maxHeightPx: Float,
	maxPx: Float = Float.MAX_VALUE,
): Float {
	if (text.isEmpty() || maxWidthPx <= 0f || maxHeightPx <= 0f) return 0f
	// Measures one unwrapped line at REF_PX, so width and height scale linearly with font size.
	val m = measurer.measure(
		text,
		style.copy(fontSize = with(density) { REF_PX.toSp() }),
		softWrap = false,
		maxLines = 1,
	)
	// Guards the divisions below against a zero-sized measurement.
	if (m.size.width <= 0 || m.size.height <= 0) return 0f
	// Measured 250×120 at 100 px in a 500×180 box gives min(200, 150, maxPx) = 150.
	return minOf(
		REF_PX * maxWidthPx / m.size.width,
		REF_PX * maxHeightPx / m.size.height,
		maxPx,
	)
}

/**
 * Однострочный текст, заполняющий доступный прямоугольник.
 * maxWidthPx/maxHeightPx — доступная область, maxPx — потолок. Если текст пуст или места нет, ничего не рисует.
 */
@Composable
fun FitText(
	text: String,
	color: Color,
	maxWidthPx: Float,
	maxHeightPx: Float,
	modifier: Modifier = Modifier,
	weight: FontWeight = FontWeight.Normal,
	maxPx: Float = Float.MAX_VALUE,
	align: TextAlign = TextAlign.Start,
	tabular: Boolean = false,
) {
	val density = LocalDensity.current
	val measurer = rememberTextMeasurer()
	// fontSize не задан: его подставляют промер в fitFontPx и итоговый copy ниже.
	val style = remember(color, weight, tabular) {
		TextStyle(
			color = color,
			fontSize = TextUnit.Unspecified,
			fontWeight = weight,
			fontFeatureSettings = if (tabular) "tnum" else null,
			letterSpacing = 0.sp,
		)
	}
	// Recomputed when any input or density changes. The style key already covers color, weight and
	// tabular.
	val basePx = remember(text, style, maxWidthPx, maxHeightPx, maxPx, density) {
		fitFontPx(measurer, density, text, style, maxWidthPx, maxHeightPx, maxPx)
	}
	// Empty text or a zero-sized box yields 0, so nothing is composed.
	if (basePx <= 0f) return
	// Uses the same single-line, no-wrap settings as the measurement, so the fitted size holds.
	Text(
		text = text,
		modifier = modifier,
		style = style.copy(fontSize = with(density) { basePx.toSp() }),
		maxLines = 1,
		textAlign = align,
		softWrap = false,
		overflow = TextOverflow.Visible,
	)
}
