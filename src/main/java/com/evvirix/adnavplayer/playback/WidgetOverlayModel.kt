package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.WidgetDto
import com.evvirix.adnavplayer.data.appliedpackage.AppliedWidget

/**
 * Чистая (JVM-тестируемая) логика настроек «виджетов-оверлеев» плеера.
 *
 * Виджеты — не кодовые классы и не шаблоны рендеринга, а «параметры»: короткое
 * описание «что показать и куда». Набор видов фиксирован клиентом:
 *
 * - `clock`  — маленькие часы. `config.text` не используется; `config.position` —
 *   [WidgetPosition.TOP] или [WidgetPosition.BOTTOM].
 * - `ticker` — бегущая строка с текстом. `config.text` — произвольная строка; `config.position`
 *   — [WidgetPosition.TOP] или [WidgetPosition.BOTTOM].
 */
object WidgetOverlayModel {
    /**
     * Kinds are matched after trim and lowercase, so these constants must stay lowercase.
     */
    const val KIND_CLOCK = "clock"
    const val KIND_TICKER = "ticker"

    /** Максимальная длина текста бегущей строки. */
    const val MAX_TICKER_TEXT = 200

    /** DTO (сырая команда с сервера) → состояние оверлея. */
    fun fromDto(dto: WidgetDto?): WidgetOverlayState =
        from(dto?.kind, dto?.config?.position, dto?.config?.text)

    /** Снимок AppliedWidget → оверлей (для Now Playing). */
    fun fromApplied(widget: AppliedWidget?): WidgetOverlayState =
        from(widget?.kind, widget?.position, widget?.text)

    /** DTO → запрошенное состояние для снимка [AppliedWidget]. */
    fun toApplied(dto: WidgetDto?): AppliedWidget? =
        dto?.let { AppliedWidget(kind = it.kind, position = it.config?.position, text = it.config?.text) }

    /** Сырые параметры одной командой. Битый/неизвестный `kind` → [WidgetOverlayState.None]. */
    fun from(kind: String?, position: String?, text: String?): WidgetOverlayState {
        // Position is parsed for every kind. Anything unrecognised falls back to BOTTOM.
        val position = parsePosition(position)
        // Trimming and lowercasing lets " Clock " match. A null or unknown kind yields None.
        return when (kind?.trim()?.lowercase()) {
            KIND_CLOCK -> WidgetOverlayState.Clock(position)
            KIND_TICKER -> {
                // The text is trimmed before the cap, so the 200-character limit counts the text
                // itself. For example, 250 characters after trimming keeps the first 200.
                val clean = text?.trim().orEmpty().take(MAX_TICKER_TEXT)
                // A ticker with null or blank text is switched off instead of showing an empty
                // strip.
                if (clean.isEmpty()) WidgetOverlayState.None
                else WidgetOverlayState.Ticker(position, clean)
            }
            else -> WidgetOverlayState.None
        }
    }

    /** Позиция: `top` → TOP; всё остальное (включая null/пусто/мусор) → BOTTOM. */
    fun parsePosition(raw: String?): WidgetPosition =
        when (raw?.trim()?.lowercase()) {
            "top" -> WidgetPosition.TOP
            else -> WidgetPosition.BOTTOM
        }

    /** Короткая подпись для экрана навигации. */
    fun label(state: WidgetOverlayState): String = when (state) {
        WidgetOverlayState.None -> "нет"
        is WidgetOverlayState.Clock -> "часы"
        is WidgetOverlayState.Ticker -> "бегущая строка"
    }
}
