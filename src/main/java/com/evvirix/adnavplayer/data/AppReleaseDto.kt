package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** Reply of GET api/v1/device/app/latest: the latest player release of the channel. */
data class AppReleaseDto(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String? = null,
    @SerializedName("sha256") val sha256: String? = null,
    @SerializedName("size_bytes") val sizeBytes: Long? = null,
)
