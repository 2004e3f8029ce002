package com.evvirix.adnavplayer.playback

/**
 * Pure decision for whether the current ads may be shown.
 */
object AdExpiry {
    /** How long ads stay playable past the effectiveTo date. */
    const val GRACE_MS = 15L * 60L * 1000L

    /** Expiry absent → ads current → allowed. */
    fun adsAllowed(effectiveToMs: Long?, nowMs: Long, graceMs: Long = GRACE_MS): Boolean =
        effectiveToMs == null || nowMs <= effectiveToMs + graceMs

    /** When ads stop being playable, or null if there is no expiry. */
    fun expiresAtMs(effectiveToMs: Long?, graceMs: Long = GRACE_MS): Long? =
        effectiveToMs?.plus(graceMs)
}
