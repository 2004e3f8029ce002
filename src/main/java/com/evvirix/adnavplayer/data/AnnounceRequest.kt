/*
 * Gson-mapped device report: platform, OS and player versions, and an optional display size in
 * pixels.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * Callers need only the two version strings, since platform defaults to "android" and both
 * dimensions to null.
 */
data class AnnounceRequest(
    @SerializedName("platform")
    val platform: String = "android",
    @SerializedName("os_version")
    val osVersion: String,
    @SerializedName("player_version")
    val playerVersion: String,
    @SerializedName("display_width_px")
    val displayWidthPx: Int? = null,
    @SerializedName("display_height_px")
    val displayHeightPx: Int? = null
)
