package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** Body of the POST to the owner logo's access_url. */
data class LogoAccessRequest(
    @SerializedName("asset_id") val assetId: String,
)
