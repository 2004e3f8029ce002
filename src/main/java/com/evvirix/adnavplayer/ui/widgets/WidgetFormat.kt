package com.evvirix.adnavplayer.ui.widgets

import java.util.Locale
import kotlin.math.abs

internal object WidgetFormat {

	/** Температура с явным знаком: «+6°», «−2°», «0°». Нулевые и крошечные — "0°" без знака плюса. */
	fun temperature(c: Double): String {
		// Rounds half up: -0.5 gives 0, -0.6 gives −1, 0.5 gives +1.
		val r = Math.round(c).toInt()
		return when {
			r > 0 -> "+$r°"
			r < 0 -> "\u2212${-r}°"
			else  -> "0°"
		}
	}

	/** Число курса: четыре знака, лишние нули хвоста обрезаются, но не короче двух знаков ("0,0543" остаётся). */
	fun rate(v: Double): String {
		var s = String.format(Locale.US, "%.4f", v)
		// Locale.US guarantees the dot. 1.5 becomes "1.5000" then "1.50", and 0.0543 keeps all
		// four digits.
		while (s.endsWith("0") && s.substringAfter('.').length > 2) s = s.dropLast(1)
		return s.replace('.', ',')
	}

	/** Дельта с явным знаком: "+0,0012", "−0,154", "0,00". */
	fun change(v: Double): String {
		// The sign comes from v, not from the rounded text, so 0.00001 gives "+0,00".
		val body = rate(abs(v))
		return when {
			v > 0 -> "+$body"
			v < 0 -> "\u2212$body"
			else  -> body
		}
	}
}
