package com.evvirix.adnavplayer.data.appliedpackage

/**
 * Gson fills this by reflection, skipping the constructor, so defaults and non-null checks are not
 * enforced.
 */
data class AppliedPackage(
    val publicationId: String,
    val versionNo: Int,
    val packageHash: String,
    val appliedAtMs: Long,
    val screenId: String?,
    val assets: List<AppliedAsset>,
    /** Schedule items; null when the package carries no schedule section. */
    val items: List<AppliedItem>? = null,
    /** Publication effective time window. */
    val effectiveFromMs: Long? = null,
    val effectiveToMs: Long? = null,
    val deliveryBatchId: String? = null,
)
