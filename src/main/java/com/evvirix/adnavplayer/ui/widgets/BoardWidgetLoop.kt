package com.evvirix.adnavplayer.ui.widgets

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/** Оборот страниц таблицы раз в 8 с; при одной странице ничего не делает. */
internal suspend fun boardWidgetLoop(pages: List<List<List<String>>>, page: MutableIntState) {
	if (pages.size <= 1) return
	delay(8_000)
	while (true) {
		// Wraps to page 0 after the last page, so the index stays in range.
		page.intValue = (page.intValue + 1) % pages.size
		delay(8_000)
	}
}
