package com.evvirix.adnavplayer.ui

/**
 * One applied asset as the diagnostics screen checks it: its file on disk and its widget.
 */
internal data class AssetCheck(
    val contentVersionId: String,
    val localPath: String,
    val playlistIndex: Int,
    val okOnDisk: Boolean,
    val widgetLabel: String,
)
