package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** A short-lived download URL for one content version. */
data class AssetUrlDto(
    @SerializedName("url") val url: String,
    @SerializedName("expires_at") val expiresAt: String? = null,
)
