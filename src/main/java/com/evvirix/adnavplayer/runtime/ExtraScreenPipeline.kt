package com.evvirix.adnavplayer.runtime

import android.content.Context
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackageStorage
import com.evvirix.adnavplayer.data.appliedpackage.OfflineCachePolicy
import com.evvirix.adnavplayer.data.storage.TokenStorage

/**
 * The per-screen pipeline of an extra screen: its own AppliedPackageStorage (namespaced by
 * screen id) and its own PackageRefresher.
 */
class ExtraScreenPipeline(
    context: Context,
    tokenStorage: TokenStorage,
    val screenId: String,
) {
    val storage = AppliedPackageStorage(context, screenId)
    val refresher = PackageRefresher(context, tokenStorage, storage, screenId)

    /** The last-known-good package for THIS screen: it must be bound to this screen and still
     *  playable offline. */
    fun validApplied(): AppliedPackage? {
        // A package found in this screen's own storage is still rejected if it is bound to a
        // different screenId.
        val applied = storage.load()?.takeIf {
            it.screenId == screenId && OfflineCachePolicy.isPlayableOffline(it)
        }
        if (applied != null) return applied
        // Current slot empty/invalid: fall back to the previous slot if it belongs to this
        // screen and is still playable offline.
        val previous = storage.loadPrevious()
        // The previous slot must pass the same two checks as the current one, or it is not used.
        if (previous != null && previous.screenId == screenId &&
            OfflineCachePolicy.isPlayableOffline(previous)
        ) return previous
        // Neither slot qualified, so there is no last-known-good package for this screen.
        return null
    }
}
