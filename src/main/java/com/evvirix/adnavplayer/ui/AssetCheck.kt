package com.evvirix.adnavplayer.ui

/**
 * Equality covers all fields, so a changed okOnDisk makes a different value.
 */
internal data class AssetCheck(
    val contentVersionId: String,
    val localPath: String,
    val playlistIndex: Int,
    val okOnDisk: Boolean,
    val widgetLabel: String,
)
