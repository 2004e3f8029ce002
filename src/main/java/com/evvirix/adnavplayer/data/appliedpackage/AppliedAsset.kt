/*
 * Describes one asset stored at a local path, with its size in bytes, playlist position, and
 * optional duration and widget.
 */
package com.evvirix.adnavplayer.data.appliedpackage

data class AppliedAsset(
    val contentVersionId: String,
    val localPath: String,
    val sizeBytes: Long,
    val playlistIndex: Int,
    val playlistItemId: String?,
    val bookingId: String?,
    val durationMs: Int? = null,
    val widget: AppliedWidget? = null
)
