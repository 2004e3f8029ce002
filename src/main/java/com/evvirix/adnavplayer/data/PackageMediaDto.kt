package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** Ссылка на медиа-ресурсы пакета (assets_access_url). */
data class PackageMediaDto(
    @SerializedName("assets_access_url") val assetsAccessUrl: String
)
