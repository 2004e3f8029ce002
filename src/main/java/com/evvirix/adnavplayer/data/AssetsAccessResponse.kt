package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** Reply of the assets_access_url: a download URL for each requested content version id. */
data class AssetsAccessResponse(
    @SerializedName("data") val data: AssetsAccessData,
)

data class AssetsAccessData(
    @SerializedName("urls") val urls: Map<String, AssetUrlDto>,
)
