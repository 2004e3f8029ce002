package com.evvirix.adnavplayer.data.appliedpackage

import com.google.gson.JsonElement

/**
 * A single item in the schedule section of an applied package.
 *
 * Layout and variants are kept as opaque [JsonElement] values.
 */
data class AppliedItem(
    val playlistItemId: String?,
    val bookingId: String?,
    val contentVersionId: String,
    val position: Int,
    val durationMs: Int? = null,
    val widget: AppliedWidget? = null,
    val startOffsetMs: Int? = null,
    val itemType: String? = null,
    val mustPlay: Boolean? = null,
    val fallbackEligible: Boolean? = null,
    val layout: JsonElement? = null,
    val variants: JsonElement? = null,
    val clientName: String? = null,
    val orderNo: Int? = null,
)
