package com.evvirix.adnavplayer.playback

/** A resolved brightness rule at minute resolution. */
data class BrightnessRule(
    val pct: Int,          // 0..100
    val startMin: Int,     // minutes after midnight
    val endMin: Int,       // minutes after midnight
    val once: Boolean,     // applies only on [date]
    val date: String?,     // YYYY-MM-DD, or null
)
