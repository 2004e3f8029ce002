/*
 * Classifies playback items as ads or fillers, parsing raw item types.
 */
package com.evvirix.adnavplayer.playback

/** Вид элемента воспроизведения: реклама или филлер. */
enum class PlaybackItemKind {
    AD,
    FILLER,
    ;

    companion object {
        const val TYPE_FILLER = "filler"

        /**
         * Case and surrounding spaces are ignored; null or unknown types become AD.
         */
        fun fromItemType(raw: String?): PlaybackItemKind =
            if (raw?.trim()?.lowercase() == TYPE_FILLER) FILLER else AD
    }
}
