package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** Body of the POST to a package's assets_access_url: the content versions to get URLs for. */
data class AssetsAccessRequest(
    @SerializedName("content_version_ids") val contentVersionIds: List<String>,
)
