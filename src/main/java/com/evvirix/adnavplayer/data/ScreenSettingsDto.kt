/*
 * Gson model of screen settings in which every field is nullable, so keys absent from the JSON
 * stay null and callers must handle each missing value.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class ScreenSettingsDto(
    @SerializedName("width_px") val widthPx: Int? = null,
    @SerializedName("height_px") val heightPx: Int? = null,
    @SerializedName("orientation") val orientation: String? = null,
    @SerializedName("brightness_pct") val brightnessPct: Int? = null,
    @SerializedName("volume_pct") val volumePct: Int? = null,
    @SerializedName("brightness_rules") val brightnessRules: List<BrightnessRuleDto>? = null,
)
