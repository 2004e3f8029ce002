package com.evvirix.adnavplayer.runtime

import com.evvirix.adnavplayer.data.CurrentPackageResponse

/**
 * Decides what to do with one `/current` poll result, and which ETag to send next time.
 *
 * Pure function of the pipeline outcome — no I/O, no clock. ETag = `"<packageHash>"`.
 */
object PackageRefreshPolicy {
    /** What the caller should do with a poll outcome. */
    sealed interface Decision {
        /**
         * Returned both for NotModified and for an Ok response whose hash matches the current one.
         */
        data object Unchanged : Decision

        data class Apply(val pkg: CurrentPackageResponse) : Decision

        data class KeepCurrent(val reason: String) : Decision

        /** The screen has no current package. */
        data object NoPackage : Decision

        /** The runtime token was not accepted. */
        data object Unauthorized : Decision

        /** The schedule scope is missing. */
        data object ScopeMissing : Decision

        /** The runtime token was revoked. */
        data object Revoked : Decision
    }

    fun decide(
        outcome: RuntimePipeline.PackageOutcome,
        currentHash: String?,
    ): Decision =
        when (outcome) {
            is RuntimePipeline.PackageOutcome.Ok ->
                if (outcome.pkg.packageHash == currentHash) {
                    // An Ok response whose hash equals the current one is not reapplied; with a
                    // null currentHash, any Ok package applies.
                    Decision.Unchanged
                } else {
                    Decision.Apply(outcome.pkg)
                }
            RuntimePipeline.PackageOutcome.NotModified -> Decision.Unchanged
            RuntimePipeline.PackageOutcome.NoPackage -> Decision.NoPackage
            RuntimePipeline.PackageOutcome.Unauthorized -> Decision.Unauthorized
            RuntimePipeline.PackageOutcome.ScopeMissing -> Decision.ScopeMissing
            RuntimePipeline.PackageOutcome.Revoked -> Decision.Revoked
            // A 503 and a pipeline error both map to KeepCurrent; only the reason text differs.
            RuntimePipeline.PackageOutcome.Unavailable -> Decision.KeepCurrent("core unavailable (503)")
            is RuntimePipeline.PackageOutcome.Error -> Decision.KeepCurrent(outcome.message)
        }

    /**
     * The `If-None-Match` to send for the next poll. Only defined while there IS an
     * applied schedule; otherwise the poll goes out unconditional so a new package is
     * fetched. [lastEtag] is the last poll's raw ETag and wins over [appliedHash].
     */
    fun ifNoneMatch(
        lastEtag: String?,
        appliedHash: String?,
        appliedHasSchedule: Boolean = true,
    ): String? =
        when {
            // Without an applied schedule, no validator is sent, so a 304 cannot stand in for a
            // package that was never applied.
            !appliedHasSchedule -> null
            lastEtag != null -> lastEtag
            appliedHash != null -> etagFor(appliedHash)
            else -> null
        }

    /** Strong entity-tag wrapping of the package hash. */
    fun etagFor(packageHash: String): String = "\"$packageHash\""

    /** Server poll cadence with a floor; default when the server sends none. */
    const val DEFAULT_POLL_SECONDS = 60
    const val MIN_POLL_SECONDS = 30

    /**
     * Null, 0 or a negative value gives 60; 10 is raised to 30; 45 stays 45.
     */
    fun pollIntervalSeconds(fromServer: Int?): Int =
        if (fromServer != null && fromServer > 0) fromServer.coerceAtLeast(MIN_POLL_SECONDS) else DEFAULT_POLL_SECONDS

    /** Short hash for display. */
    fun shortHash(hash: String?): String = hash?.takeLast(12) ?: "—"
}
