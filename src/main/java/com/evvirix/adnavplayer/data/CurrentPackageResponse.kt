/*
 * Holds the current-package JSON, with Gson mapping each snake_case key onto a property through
 * @SerializedName.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * The effective window and the delivery batch id default to null; the other fields are declared
 * non-null.
 */
data class CurrentPackageResponse(
    @SerializedName("publication_id") val publicationId: String,
    @SerializedName("version_no") val versionNo: Int,
    @SerializedName("package_hash") val packageHash: String,
    @SerializedName("effective_from") val effectiveFrom: String? = null,
    @SerializedName("effective_to") val effectiveTo: String? = null,
    @SerializedName("delivery_batch_id") val deliveryBatchId: String? = null,
    @SerializedName("items") val items: List<PlaylistItemDto>,
    @SerializedName("media") val media: PackageMediaDto
)
