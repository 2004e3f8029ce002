package com.evvirix.adnavplayer.playback

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The idle promo shown while a screen has no content (config section `idle_promo`): a headline,
 * a phone number and an optional note, with colours, font and logo choice.
 *
 * Wire form: `{"headline": "...", "phone": "...", "note": "...", "background": "#RRGGBB",
 * "text_color": "#RRGGBB", "phone_color": "#RRGGBB", "font": "sans|serif|mono|condensed",
 * "bold": true, "show_logo": true}`; colours may also be `#AARRGGBB`.
 */
data class IdlePromo(
    val headline: String,
    val phone: String,
    val note: String?,
    val backgroundArgb: Int,
    val textArgb: Int,
    val phoneArgb: Int,
    val font: Font,
    val bold: Boolean,
    val showLogo: Boolean,
) {
    enum class Font { SANS, SERIF, MONO, CONDENSED }

    companion object {
        const val DEFAULT_BACKGROUND = 0xFF111827.toInt()
        const val DEFAULT_TEXT = 0xFFF3F4F6.toInt()
        const val DEFAULT_PHONE = 0xFF38BDF8.toInt()

        /**
         * Parses the raw section. null when it is absent, not an object, or lacks the headline or
         * the phone; a bad colour or font falls back to its default.
         */
        fun from(raw: JsonElement?): IdlePromo? {
            if (raw == null || !raw.isJsonObject) return null
            val obj = raw.asJsonObject
            val headline = string(obj, "headline") ?: return null
            val phone = string(obj, "phone") ?: return null
            return IdlePromo(
                headline = headline,
                phone = phone,
                note = string(obj, "note"),
                backgroundArgb = color(string(obj, "background")) ?: DEFAULT_BACKGROUND,
                textArgb = color(string(obj, "text_color")) ?: DEFAULT_TEXT,
                phoneArgb = color(string(obj, "phone_color")) ?: DEFAULT_PHONE,
                font = Font.entries.firstOrNull { it.name.equals(string(obj, "font"), ignoreCase = true) }
                    ?: Font.SANS,
                bold = bool(obj, "bold") ?: false,
                showLogo = bool(obj, "show_logo") ?: true,
            )
        }

        /** "#RRGGBB" (opaque) or "#AARRGGBB" → ARGB, else null. */
        fun color(raw: String?): Int? {
            val hex = raw?.removePrefix("#") ?: return null
            val v = hex.toLongOrNull(16) ?: return null
            return when (hex.length) {
                6 -> (0xFF000000L or v).toInt()
                8 -> v.toInt()
                else -> null
            }
        }

        // A trimmed, non-blank string value, else null.
        private fun string(obj: JsonObject, key: String): String? {
            val el = obj[key] ?: return null
            if (!el.isJsonPrimitive || !el.asJsonPrimitive.isString) return null
            return el.asString.trim().takeIf { it.isNotEmpty() }
        }

        private fun bool(obj: JsonObject, key: String): Boolean? {
            val el = obj[key] ?: return null
            if (!el.isJsonPrimitive || !el.asJsonPrimitive.isBoolean) return null
            return el.asBoolean
        }
    }
}
