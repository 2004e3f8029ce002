package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** Reply of the owner logo's access_url: the logo file's URL and its version. */
data class LogoAccessResponse(
    @SerializedName("data") val data: LogoAccessData? = null,
)

data class LogoAccessData(
    @SerializedName("url") val url: String,
    @SerializedName("version_id") val versionId: String,
)
