package com.evvirix.adnavplayer.runtime

import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage

/**
 * Outcome of one `/current` refresh poll. [Applied] carries the newly applied
 * package; [Failed] carries the reason the refresh did not succeed.
 */
sealed interface PackageRefreshResult {
    /**
     * This is the only result that carries a package to switch to.
     */
    data class Applied(val applied: AppliedPackage) : PackageRefreshResult

    /** The stored package is still current. */
    data object Unchanged : PackageRefreshResult

    /**
     * The message is free text describing why the refresh did not succeed.
     */
    data class Failed(val message: String) : PackageRefreshResult

    /** No current package. */
    data object NoPackage : PackageRefreshResult

    /** The runtime token was not accepted. */
    data object Unauthorized : PackageRefreshResult

    /** The schedule scope is missing. */
    data object ScopeMissing : PackageRefreshResult

    /** The runtime token was revoked. */
    data object Revoked : PackageRefreshResult
}
