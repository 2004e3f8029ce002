package com.evvirix.adnavplayer.data.appliedpackage

import java.io.File

/**
 * Cache policy: playback runs on local files only.
 * No offline playback time limit is set ([MAX_OFFLINE_PLAYBACK_HOURS] is `null`).
 */
object OfflineCachePolicy {
    val MAX_OFFLINE_PLAYBACK_HOURS: Int? = null

    /**
     * Playback continuity on a local copy: the package has assets, the current
     * Playlist (if any) references only versions that have assets, and every
     * asset needed for playback has a local file with non-zero length.
     */
    fun isPlayableOffline(pkg: AppliedPackage?): Boolean {
        // A package with no assets is never playable, even with an empty Playlist.
        if (pkg == null || pkg.assets.isEmpty()) return false
        // the current Playlist must not reference versions without an asset
        val assetVersions = pkg.assets.map { it.contentVersionId }.toSet()
        val items = pkg.items
        // A Playlist entry whose version has no asset fails the check outright.
        if (items != null && items.any { it.contentVersionId !in assetVersions }) return false
        val required = pkg.items?.map { it.contentVersionId }?.toSet()
        // null means there is no Playlist, so every asset must be present. An empty Playlist needs
        // no files and passes once the package has assets.
        val needed = if (required == null) pkg.assets
        else pkg.assets.filter { it.contentVersionId in required }
        for (asset in needed) {
            val file = File(asset.localPath)
            // A zero-length file counts as missing.
            if (!file.exists() || file.length() <= 0L) return false
        }
        return true
    }
}
