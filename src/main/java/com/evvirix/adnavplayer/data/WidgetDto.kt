/*
 * Pairs a widget kind with its config, both nullable when missing from JSON.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class WidgetDto(
    @SerializedName("kind") val kind: String?,
    @SerializedName("config") val config: WidgetConfigDto?
)
