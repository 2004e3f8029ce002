package com.evvirix.adnavplayer.playback

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Parses the feeds payload (`GET feeds`) into a [FeedSnapshot]. The wire names are the constants
 * below:
 * `{"weather": {"city", "now": {"temp_c", "feels_c"?, "condition", "wind_ms"?, "humidity"?},
 *   "hours": [{"label", "condition", "temp_c"}], "days": [{"date", "condition", "min_c", "max_c"}]},
 *  "currency": {"source"?, "date"?, "rates": [{"code", "rate", "change"?, "nominal"?}]},
 *  "news": [{"title"}]}`.
 * Conditions are [WeatherCondition] names in lowercase. Entries missing a required field are
 * dropped; a section that is absent or malformed is null (news: empty).
 */
object FeedParser {
    const val WEATHER = "weather"
    const val CITY = "city"
    const val NOW = "now"
    const val HOURS = "hours"
    const val DAYS = "days"
    const val TEMP_C = "temp_c"
    const val FEELS_C = "feels_c"
    const val CONDITION = "condition"
    const val WIND_MS = "wind_ms"
    const val HUMIDITY = "humidity"
    const val LABEL = "label"
    const val DATE = "date"
    const val MIN_C = "min_c"
    const val MAX_C = "max_c"
    const val CURRENCY = "currency"
    const val SOURCE = "source"
    const val RATES = "rates"
    const val CODE = "code"
    const val RATE = "rate"
    const val CHANGE = "change"
    const val NOMINAL = "nominal"
    const val NEWS = "news"
    const val TITLE = "title"

    /** The snapshot of [text], stamped [fetchedAt]; null when [text] is not a JSON object. */
    fun parse(text: String, fetchedAt: Long): FeedSnapshot? {
        val root = runCatching { JsonParser.parseString(text) }.getOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        return FeedSnapshot(
            weather = root.obj(WEATHER)?.let(::weather),
            currency = root.obj(CURRENCY)?.let(::currency),
            news = root.objects(NEWS).mapNotNull { o -> o.string(TITLE)?.trim()?.takeIf { it.isNotEmpty() }?.let(::NewsItem) },
            fetchedAt = fetchedAt,
        )
    }

    private fun weather(o: JsonObject) = WeatherData(
        city = o.string(CITY),
        now = o.obj(NOW)?.let { n ->
            val condition = WeatherCondition.from(n.string(CONDITION)) ?: return@let null
            WeatherNow(n.number(TEMP_C) ?: return@let null, n.number(FEELS_C), condition, n.number(WIND_MS), n.number(HUMIDITY)?.toInt())
        },
        hours = o.objects(HOURS).mapNotNull { h ->
            WeatherData.Hour(h.string(LABEL) ?: return@mapNotNull null, WeatherCondition.from(h.string(CONDITION)) ?: return@mapNotNull null,
                h.number(TEMP_C) ?: return@mapNotNull null)
        },
        days = o.objects(DAYS).mapNotNull { d ->
            WeatherData.Day(d.string(DATE) ?: return@mapNotNull null, WeatherCondition.from(d.string(CONDITION)) ?: return@mapNotNull null,
                d.number(MIN_C) ?: return@mapNotNull null, d.number(MAX_C) ?: return@mapNotNull null)
        },
    )

    private fun currency(o: JsonObject) = CurrencyData(
        source = o.string(SOURCE),
        date = o.string(DATE),
        rates = o.objects(RATES).mapNotNull { r ->
            CurrencyData.Rate(r.string(CODE)?.trim()?.uppercase() ?: return@mapNotNull null, r.number(RATE) ?: return@mapNotNull null,
                r.number(CHANGE), r.number(NOMINAL)?.toInt()?.takeIf { it > 0 } ?: 1)
        },
    )
}

/** The member as an object, else null. */
internal fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

/** The objects of the member's array; empty when it is no array. */
internal fun JsonObject.objects(name: String): List<JsonObject> =
    get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e -> e.takeIf { it.isJsonObject }?.asJsonObject }.orEmpty()

/** The member as a number (also from a numeric string), else null. */
internal fun JsonObject.number(name: String): Double? = get(name).primitiveString()?.trim()?.toDoubleOrNull()

/** The member as a boolean, else null. */
internal fun JsonObject.bool(name: String): Boolean? = get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

/** The strings of the member's array (primitives only). */
internal fun JsonElement?.strings(): List<String> =
    this?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.primitiveString() }.orEmpty()
