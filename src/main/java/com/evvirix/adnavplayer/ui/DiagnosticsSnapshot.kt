package com.evvirix.adnavplayer.ui

/**
 * What the diagnostics screen shows. itemChecks may be null, while assetChecks is always a list.
 */
internal data class DiagnosticsSnapshot(
    val hasSession: Boolean,
    val tenantId: String?,
    val screenId: String?,
    val expiresInSeconds: Int?,
    val hasApplied: Boolean,
    val publicationId: String?,
    val versionNo: Int?,
    val packageHash: String?,
    val assetCount: Int,
    val assetChecks: List<AssetCheck>,
    val itemChecks: List<ItemCheck>?,
    val previousPublicationId: String?,
    val previousVersionNo: Int?,
    val dbTotal: Int,
    val dbPending: Int,
    val dbUploaded: Int,
    val gapCount: Int,
    val gapDropped: Int,
    val lastGapAtMs: Long,
)
