package com.evvirix.adnavplayer.playback

/** One playable item of the playlist with its local file. */
data class PlaybackItem(
    val contentVersionId: String,
    val localPath: String,
    val sizeBytes: Long,
    val playlistItemId: String?,
    val bookingId: String?,
    val playlistIndex: Int,
    val durationMs: Int? = null,
    val widget: WidgetOverlayState = WidgetOverlayState.None,
    val kind: PlaybackItemKind = PlaybackItemKind.AD,
    val startOffsetMs: Long? = null,
    val mustPlay: Boolean = false,
    val fallbackEligible: Boolean = true,
    val layout: ContentLayout? = null,
    /** Creative variants of this item; empty when there are none. */
    val variants: List<CreativeVariant> = emptyList(),
    /** Client/business name. */
    val clientName: String? = null,
    val orderNo: Int? = null,
)

/**
 * Lets [CreativeVariants.choose] pick a variant for [weatherTags], [nowMs] and [timezone]
 * and swaps the played version onto it. When no variant is chosen the item is returned
 * unchanged.
 */
fun PlaybackItem.resolveVariant(
    weatherTags: Set<String>?,
    nowMs: Long,
    timezone: String?,
): PlaybackItem {
    /**
     * A null from choose returns early, so no copy is made and the caller gets the same instance
     * back.
     */
    val v = CreativeVariants.choose(variants, weatherTags, nowMs, timezone) ?: return this
    /**
     * Only the version id and path switch. The path falls back to the item's own when the variant
     * has none, and all other fields, variants included, are kept.
     */
    return copy(
        contentVersionId = v.contentVersionId,
        localPath = v.localPath ?: localPath,
    )
}

/** The strip widget, or none when the item has a layout. */
fun PlaybackItem.effectiveStripWidget(): WidgetOverlayState =
    if (layout != null) WidgetOverlayState.None else widget
