package com.evvirix.adnavplayer.update

import com.evvirix.adnavplayer.data.AppReleaseDto

/**
 * The stateless decisions of [AppUpdater]: what GET app/latest answered, which ETag to replay, and
 * whether a release is installed.
 */
object AppUpdateDecision {

    /** What GET app/latest answered. */
    sealed interface LatestOutcome {
        data class Ok(val release: AppReleaseDto, val etag: String?) : LatestOutcome
        /** 204: the channel has no release. */
        data object NoRelease : LatestOutcome
        /** 304: the cached release is still the latest. */
        data object NotModified : LatestOutcome
        data class Error(val message: String) : LatestOutcome
    }

    sealed interface Decision {
        data class UpToDate(val reason: String) : Decision
        /** A release is there but is not the one asked for. */
        data class Rejected(val reason: String) : Decision
        /** No answer to decide on. */
        data class Unavailable(val reason: String) : Decision
        data class Install(val release: AppReleaseDto) : Decision
    }

    /** The ETag is replayed only while the release it describes is cached, since a 304 stands for it. */
    fun ifNoneMatch(lastEtag: String?, cachedRelease: AppReleaseDto?): String? =
        lastEtag?.takeIf { cachedRelease != null }

    /** An ETag for a release whose reply carried none: its sha256, quoted. */
    fun etagFor(sha256: String): String = "\"$sha256\""

    /**
     * Installs the latest release only when its version code is above [installedVersionCode]; with
     * a [requestedVersionCode] (an update command's) the latest must also be that version.
     */
    fun decide(
        outcome: LatestOutcome,
        installedVersionCode: Int,
        requestedVersionCode: Int?,
        cachedRelease: AppReleaseDto?,
    ): Decision {
        val release = when (outcome) {
            is LatestOutcome.Ok -> outcome.release
            LatestOutcome.NotModified -> cachedRelease ?: return Decision.Unavailable("304 without a cached release")
            LatestOutcome.NoRelease -> return Decision.UpToDate("no release")
            is LatestOutcome.Error -> return Decision.Unavailable(outcome.message)
        }
        return when {
            release.versionCode <= installedVersionCode ->
                Decision.UpToDate("installed v$installedVersionCode, latest v${release.versionCode}")
            requestedVersionCode != null && release.versionCode != requestedVersionCode ->
                Decision.Rejected("latest v${release.versionCode} is not the requested v$requestedVersionCode")
            else -> Decision.Install(release)
        }
    }
}
