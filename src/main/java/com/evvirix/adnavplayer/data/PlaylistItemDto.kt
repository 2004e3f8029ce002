/*
 * Describes one playlist entry that Gson maps from snake_case JSON keys.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Only the two ids and position are non-null, while booking, duration and offset may be absent;
 * every field from item_type onward defaults to null.
 */
data class PlaylistItemDto(
    @SerializedName("playlist_item_id") val playlistItemId: String,
    @SerializedName("content_version_id") val contentVersionId: String,
    @SerializedName("booking_id") val bookingId: String?,
    @SerializedName("duration_ms") val durationMs: Int?,
    @SerializedName("start_offset_ms") val startOffsetMs: Int?,
    @SerializedName("position") val position: Int,
    @SerializedName("item_type") val itemType: String? = null,
    @SerializedName("must_play") val mustPlay: Boolean? = null,
    @SerializedName("fallback_eligible") val fallbackEligible: Boolean? = null,
    @SerializedName("widget") val widget: WidgetDto? = null,
    @SerializedName("layout") val layout: JsonElement? = null,
    @SerializedName("variants") val variants: JsonElement? = null,
    @SerializedName("client_name") val clientName: JsonElement? = null,
    @SerializedName("order_no") val orderNo: JsonElement? = null,
)
