package com.evvirix.adnavplayer.playback

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Calendar
import java.util.Locale

/**
 * Creative variants of a playlist item: parsing the package's `variants` array
 * (`[{content_version_id, weather_tags?, starts_at?, ends_at?}]`) and picking the one to play.
 */
object CreativeVariants {

    /** Content versions of the variants, in their listed order. */
    fun versionIds(raw: JsonElement?): List<String> = parse(raw, emptyMap()).map { it.contentVersionId }

    /** Variants with their local files from [paths]; entries without a content version id are dropped. */
    fun parse(raw: JsonElement?, paths: Map<String, String>): List<CreativeVariant> {
        val array = raw?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        return array.mapNotNull { e ->
            val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val id = o.string("content_version_id") ?: return@mapNotNull null
            val tags = o.get("weather_tags")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { t -> t.takeIf { it.isJsonPrimitive }?.asString?.trim()?.lowercase() }
                ?.toSet().orEmpty()
            val s = BrightnessSchedule.minutes(o.string("starts_at"))
            val end = BrightnessSchedule.minutes(o.string("ends_at"))
            // A window needs both ends and a non-zero length; otherwise the variant is for all day.
            val window = s != null && end != null && s != end
            CreativeVariant(id, paths[id], tags, s.takeIf { window }, end.takeIf { window })
        }
    }

    /**
     * The first variant whose conditions all hold at [nowMs] in [timezone] for the current
     * [weatherTags], or null (play the item itself). A variant with weather tags needs known
     * weather sharing one of them.
     */
    fun choose(
        variants: List<CreativeVariant>,
        weatherTags: Set<String>?,
        nowMs: Long,
        timezone: String?,
    ): CreativeVariant? {
        if (variants.isEmpty()) return null
        val cal = Calendar.getInstance(BrightnessSchedule.zone(timezone), Locale.US).apply { timeInMillis = nowMs }
        val m = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val weather = weatherTags?.map { it.trim().lowercase() }?.toSet()
        return variants.firstOrNull { v ->
            val weatherOk = v.weatherTags.isEmpty() || (weather != null && v.weatherTags.any { it in weather })
            val s = v.startMin
            val e = v.endMin
            val timeOk = s == null || e == null ||
                if (e < s) m >= s || m < e else m >= s && m < e
            weatherOk && timeOk
        }
    }
}

/** The member as a string when it is a JSON primitive, else null. */
internal fun JsonObject.string(name: String): String? = get(name).primitiveString()

/** The value as a string when it is a JSON primitive, else null. */
internal fun JsonElement?.primitiveString(): String? =
    this?.takeIf { it.isJsonPrimitive }?.asString
