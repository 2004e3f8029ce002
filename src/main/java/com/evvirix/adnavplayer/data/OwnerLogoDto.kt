package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * Both fields are non-null with no defaults.
 */
data class OwnerLogoDto(
    @SerializedName("asset_id") val assetId: String,
    @SerializedName("access_url") val accessUrl: String
)
