/*
 * Widget position and text read from JSON; either is null when its key is absent.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class WidgetConfigDto(
    @SerializedName("position") val position: String?,
    @SerializedName("text") val text: String?
)
