package com.evvirix.adnavplayer.playback

import com.google.gson.JsonObject
import java.net.URI

/**
 * One placed widget of a [ContentLayout], drawn over the playing item in its [box]. The layout's
 * wire form (names are the constants below):
 * `{"widgets": [{"kind", "id"?, "x", "y", "w", "h", "text_color"?, ...the kind's fields}]}`, with
 * x/y/w/h as fractions of the screen and colours as "#RRGGBB" or "#AARRGGBB" (text defaults to
 * white). Kinds and their fields:
 * - `weather`: `mode` (now|hours|days), `show_city`; `currency`: `codes` [..], `show_change`;
 *   `news`: `speed` (slow|normal|fast) — these three draw the screen's feeds;
 * - `board`: `title`?, `columns` [..], `rows` [[..]]; `web`: `url`, `refresh_min`, `zoom_pct`;
 *   `stream`: `url`, `muted`; `qr`: `payload`, `caption`?, `fg_color`, `bg_color`;
 *   `countdown`: `target_at` (ISO instant), `title`?, `done_text`?;
 *   `road_sign`: `theme`, `rows` [{`direction`, `icon`, `text`, `distance_m`?}];
 *   `image`: `content_version_id`, `fit` (cover|contain).
 * Enum values are the Kotlin names in lowercase. A widget of an unknown kind or without what it
 * needs to draw is left out.
 */
sealed interface LayoutWidget {
    val id: String
    val box: Box

    /** Position and size as fractions of the screen. */
    data class Box(val x: Float, val y: Float, val w: Float, val h: Float)

    data class Weather(override val id: String, override val box: Box, val textArgb: Int, val mode: WeatherMode, val showCity: Boolean) : LayoutWidget
    data class Currency(override val id: String, override val box: Box, val textArgb: Int, val codes: List<String>, val showChange: Boolean) : LayoutWidget
    data class News(override val id: String, override val box: Box, val textArgb: Int, val speed: TickerSpeed) : LayoutWidget
    data class Board(
        override val id: String, override val box: Box, val textArgb: Int,
        val title: String?, val columns: List<String>, val rows: List<List<String>>,
    ) : LayoutWidget
    data class Web(override val id: String, override val box: Box, val url: String, val refreshMin: Int, val zoomPct: Int) : LayoutWidget {
        /** The page's host in lowercase: navigation stays on it and its subdomains. */
        val host: String get() = runCatching { URI(url).host }.getOrNull()?.lowercase().orEmpty()
    }
    data class Stream(override val id: String, override val box: Box, val url: String, val muted: Boolean) : LayoutWidget
    data class Qr(
        override val id: String, override val box: Box, val payload: String, val caption: String?,
        val fgArgb: Int, val qrBgArgb: Int, val textArgb: Int,
    ) : LayoutWidget
    data class Countdown(
        override val id: String, override val box: Box, val textArgb: Int,
        val targetEpochMs: Long, val title: String?, val doneText: String?,
    ) : LayoutWidget
    data class RoadSign(override val id: String, override val box: Box, val theme: RoadSignTheme, val rows: List<Row>) : LayoutWidget {
        data class Row(val direction: RoadDirection, val icon: RoadIcon, val text: String, val distanceM: Int?)
    }
    /** [localPath] is the downloaded file of [contentVersionId]; null while it is not on disk. */
    data class Image(override val id: String, override val box: Box, val contentVersionId: String, val localPath: String?, val fit: ImageFit) : LayoutWidget

    companion object {
        const val WIDGETS = "widgets"
        const val KIND = "kind"
        const val ID = "id"
        const val X = "x"
        const val Y = "y"
        const val W = "w"
        const val H = "h"
        const val TEXT_COLOR = "text_color"
        const val KIND_WEATHER = "weather"
        const val KIND_CURRENCY = "currency"
        const val KIND_NEWS = "news"
        const val KIND_BOARD = "board"
        const val KIND_WEB = "web"
        const val KIND_STREAM = "stream"
        const val KIND_QR = "qr"
        const val KIND_COUNTDOWN = "countdown"
        const val KIND_ROAD_SIGN = "road_sign"
        const val KIND_IMAGE = "image"
        const val MODE = "mode"
        const val SHOW_CITY = "show_city"
        const val CODES = "codes"
        const val SHOW_CHANGE = "show_change"
        const val SPEED = "speed"
        const val TITLE = "title"
        const val COLUMNS = "columns"
        const val ROWS = "rows"
        const val URL = "url"
        const val REFRESH_MIN = "refresh_min"
        const val ZOOM_PCT = "zoom_pct"
        const val MUTED = "muted"
        const val PAYLOAD = "payload"
        const val CAPTION = "caption"
        const val FG_COLOR = "fg_color"
        const val BG_COLOR = "bg_color"
        const val TARGET_AT = "target_at"
        const val DONE_TEXT = "done_text"
        const val THEME = "theme"
        const val DIRECTION = "direction"
        const val ICON = "icon"
        const val TEXT = "text"
        const val DISTANCE_M = "distance_m"
        const val CONTENT_VERSION_ID = "content_version_id"
        const val FIT = "fit"

        private const val WHITE = 0xFFFFFFFF.toInt()
        private const val BLACK = 0xFF000000.toInt()

        /** The widgets of [layout] that can be drawn, in the listed order (later ones draw on top). */
        fun parse(layout: ContentLayout): List<LayoutWidget> =
            layout.spec.takeIf { it.isJsonObject }?.asJsonObject?.objects(WIDGETS).orEmpty()
                .mapIndexedNotNull { i, o -> widget(o, i, layout.imagePaths) }

        private fun widget(o: JsonObject, index: Int, images: Map<String, String>): LayoutWidget? {
            val id = o.string(ID) ?: "w$index"
            val box = Box(o.fraction(X, 0f), o.fraction(Y, 0f), o.fraction(W, 1f), o.fraction(H, 1f))
            val text = color(o.string(TEXT_COLOR)) ?: WHITE
            return when (o.string(KIND)?.trim()?.lowercase()) {
                KIND_WEATHER -> Weather(id, box, text, enumOf<WeatherMode>(o.string(MODE)) ?: WeatherMode.NOW, o.bool(SHOW_CITY) ?: false)
                KIND_CURRENCY -> Currency(id, box, text, o.get(CODES).strings().map { it.trim().uppercase() }
                    .takeIf { it.isNotEmpty() } ?: return null, o.bool(SHOW_CHANGE) ?: false)
                KIND_NEWS -> News(id, box, text, enumOf<TickerSpeed>(o.string(SPEED)) ?: TickerSpeed.NORMAL)
                KIND_BOARD -> Board(
                    id, box, text, o.string(TITLE),
                    o.get(COLUMNS).strings().takeIf { it.isNotEmpty() } ?: return null,
                    o.get(ROWS)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.strings() }
                        ?.takeIf { it.isNotEmpty() } ?: return null,
                )
                KIND_WEB -> Web(id, box, o.string(URL) ?: return null, o.number(REFRESH_MIN)?.toInt() ?: 0, o.number(ZOOM_PCT)?.toInt() ?: 0)
                KIND_STREAM -> Stream(id, box, o.string(URL) ?: return null, o.bool(MUTED) ?: false)
                KIND_QR -> Qr(
                    id, box, o.string(PAYLOAD)?.takeIf { it.isNotEmpty() } ?: return null, o.string(CAPTION),
                    color(o.string(FG_COLOR)) ?: BLACK, color(o.string(BG_COLOR)) ?: WHITE, text,
                )
                KIND_COUNTDOWN -> Countdown(
                    id, box, text, IsoInstant.parseEpochMs(o.string(TARGET_AT)) ?: return null,
                    o.string(TITLE), o.string(DONE_TEXT),
                )
                KIND_ROAD_SIGN -> RoadSign(
                    id, box, enumOf<RoadSignTheme>(o.string(THEME)) ?: RoadSignTheme.BLUE,
                    o.objects(ROWS).mapNotNull { r ->
                        RoadSign.Row(
                            enumOf<RoadDirection>(r.string(DIRECTION)) ?: RoadDirection.NONE,
                            enumOf<RoadIcon>(r.string(ICON)) ?: return@mapNotNull null,
                            r.string(TEXT) ?: return@mapNotNull null,
                            r.number(DISTANCE_M)?.toInt(),
                        )
                    }.takeIf { it.isNotEmpty() } ?: return null,
                )
                KIND_IMAGE -> o.string(CONTENT_VERSION_ID)?.let { cv ->
                    Image(id, box, cv, images[cv], enumOf<ImageFit>(o.string(FIT)) ?: ImageFit.CONTAIN)
                }
                else -> null
            }
        }

        private fun JsonObject.fraction(name: String, default: Float) =
            number(name)?.toFloat()?.coerceIn(0f, 1f) ?: default

        /** "#RRGGBB" (opaque) or "#AARRGGBB" as ARGB, else null. */
        fun color(raw: String?): Int? {
            val hex = raw?.trim()?.removePrefix("#") ?: return null
            val v = hex.toLongOrNull(16) ?: return null
            return when (hex.length) {
                6 -> (0xFF000000L or v).toInt()
                8 -> v.toInt()
                else -> null
            }
        }

        private inline fun <reified E : Enum<E>> enumOf(raw: String?): E? =
            enumValues<E>().firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) }
    }
}
