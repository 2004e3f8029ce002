/*
 * Result for one asset; a failure has an empty localPath, zero size and an error text.
 */
package com.evvirix.adnavplayer.data.download

data class DownloadedAsset(
	val contentVersionId: String,
	val localPath: String,
	val sizeBytes: Long,
	val success: Boolean,
	val error: String? = null,
)
