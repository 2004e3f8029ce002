package com.evvirix.adnavplayer.ui

import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.CurrentPackageResponse
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.download.AssetFileNames
import com.evvirix.adnavplayer.data.download.DownloadedAsset
import com.evvirix.adnavplayer.data.storage.StoredSession
import com.evvirix.adnavplayer.data.storage.TokenStorage
import com.evvirix.adnavplayer.playback.PlaybackItem
import com.evvirix.adnavplayer.playback.PlaybackListBuilder

internal fun AppliedPackage.toPlaybackItems(): List<PlaybackItem> =
    PlaybackListBuilder.fromApplied(this)

/**
 * Orders the applied package's assets by their playlist index and maps each to a
 * [DownloadedAsset] marked as complete.
 */
internal fun AppliedPackage.toDownloadedAssets(): List<DownloadedAsset> =
    assets.sortedBy { it.playlistIndex }
        .map { DownloadedAsset(it.contentVersionId, it.localPath, it.sizeBytes, true, null) }

/**
 * Builds the engine's playback list. When current-package metadata is available it is built via
 * [PlaybackListBuilder.fromManifest] with the assets keyed by content version id. Without metadata
 * the assets are kept in their given order, images excluded.
 */
internal fun buildPlaybackItems(
    assets: List<DownloadedAsset>,
    pkg: CurrentPackageResponse?,
): List<PlaybackItem> {
    if (pkg != null) {
        // If two assets share a content version id, associateBy keeps the last one.
        return PlaybackListBuilder.fromManifest(pkg, assets.associateBy { it.contentVersionId })
    }
    return assets
        .filterNot { AssetFileNames.isImage(it.localPath) }
        .map { PlaybackItem(it.contentVersionId, it.localPath, it.sizeBytes, null, null, 0, null) }
}

internal suspend fun performRefresh(
    storage: TokenStorage,
    session: StoredSession,
): RefreshResult {
    return try {
        val api = ApiClient.deviceApi
        val response = api.refreshToken("Bearer ${session.refreshToken}")
        when (response.code()) {
            200 -> {
                // A 200 with no body counts as an error, and the stored session stays unchanged.
                val body = response.body() ?: return RefreshResult.Error("Empty refresh response")
                // The server may omit a rotated refresh token, so the previous one is kept and
                // later refreshes still have a token.
                val newSession = session.copy(
                    accessToken = body.accessToken,
                    refreshToken = body.refreshToken ?: session.refreshToken,
                    expiresIn = body.expiresIn,
                )
                // The session is saved before Success is returned, so storage already holds what
                // callers receive.
                storage.save(newSession)
                RefreshResult.Success(newSession)
            }
            401 -> RefreshResult.Unauthorized
            else -> RefreshResult.Error("Unexpected response: ${response.code()}")
        }
    } catch (e: Exception) {
        // Network and parsing failures become Error, and a null message becomes "Unknown error".
        RefreshResult.Error(e.message ?: "Unknown error")
    }
}
