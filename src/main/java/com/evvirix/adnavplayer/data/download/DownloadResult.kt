/*
 * Outcome of one batch download; both variants keep the per-asset results.
 */
package com.evvirix.adnavplayer.data.download

sealed interface DownloadResult {
	data class Success(val assets: List<DownloadedAsset>) : DownloadResult
	data class Failure(val message: String, val assets: List<DownloadedAsset>) : DownloadResult
}
