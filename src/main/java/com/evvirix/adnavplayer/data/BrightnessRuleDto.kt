package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * One brightness rule of the screen settings. Every field is nullable; BrightnessSchedule.parseRules
 * drops a rule that cannot form a clean window.
 */
data class BrightnessRuleDto(
    @SerializedName("brightness_pct") val brightnessPct: Int? = null,
    @SerializedName("starts_at") val startsAt: String? = null,
    @SerializedName("ends_at") val endsAt: String? = null,
    @SerializedName("repeat_kind") val repeatKind: String? = null,
    @SerializedName("effective_date") val effectiveDate: String? = null,
)
