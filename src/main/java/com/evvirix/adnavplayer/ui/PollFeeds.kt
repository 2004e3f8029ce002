package com.evvirix.adnavplayer.ui

import android.util.Log
import com.evvirix.adnavplayer.runtime.FeedRepository

/**
 * PlaybackScreen's feed loop: refreshes [feeds] as playback starts and then every
 * [FeedRepository.POLL_INTERVAL_MS] (one call of this). A 401/403 refreshes the session and tries
 * once more; a terminal auth failure goes to [onTerminalAuthFailure].
 */
internal suspend fun pollFeeds(
    feeds: FeedRepository,
    tokenProvider: () -> String,
    refreshSession: suspend () -> AuthOutcome,
    onTerminalAuthFailure: () -> Unit,
    screen: String,
) {
    var result = feeds.refresh(tokenProvider())
    if (result == FeedRepository.Result.Unauthorized) {
        when (refreshSession()) {
            AuthOutcome.OK -> result = feeds.refresh(tokenProvider())
            AuthOutcome.TERMINAL -> onTerminalAuthFailure()
            AuthOutcome.TRANSIENT -> Unit
        }
    }
    Log.i("PlaybackScreen", "${screen}feeds: $result")
}
