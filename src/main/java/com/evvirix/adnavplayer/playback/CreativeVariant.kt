package com.evvirix.adnavplayer.playback

/**
 * Another content version of a playlist item, played instead of it while the variant's
 * conditions hold (see [CreativeVariants.choose]).
 */
data class CreativeVariant(
    val contentVersionId: String,
    /** The variant's local file; null while it is not on disk. */
    val localPath: String? = null,
    /** Weather tags the variant is meant for (lowercase); empty = any weather. */
    val weatherTags: Set<String> = emptySet(),
    /** Local-time window in minutes after midnight; an end before the start wraps midnight. Null = all day. */
    val startMin: Int? = null,
    val endMin: Int? = null,
)
