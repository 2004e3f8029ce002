package com.evvirix.adnavplayer.runtime

import com.evvirix.adnavplayer.playback.PlaybackItem

/** Playback plan built from an applied package. */
data class PlaybackPlan(
    val items: List<PlaybackItem>,
    val publicationId: String?,
    val screenId: String?,
    val accessTokenTtlSeconds: Int,
    // Source package identity; defaulted so callers need not set them.
    val versionNo: Int? = null,
    val packageHash: String? = null,
    val effectiveToMs: Long? = null,
    // Server-directed /current refresh cadence; defaults to the policy's standard cadence.
    val packagePollIntervalSeconds: Int = PackageRefreshPolicy.DEFAULT_POLL_SECONDS,
)
