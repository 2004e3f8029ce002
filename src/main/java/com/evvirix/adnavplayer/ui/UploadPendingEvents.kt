/*
 * Runs one upload pass of pending playback events through performUpload and records its result
 * text in uploadStatus.
 */
package com.evvirix.adnavplayer.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.evvirix.adnavplayer.data.db.PlaybackEventDao

/** Uploads pending playback events and shows the result in uploadStatus. */
internal suspend fun uploadPendingEvents(
    dao: PlaybackEventDao,
    tokenProvider: () -> String,
    dbTotal: MutableIntState,
    dbPending: MutableIntState,
    dbUploaded: MutableIntState,
    refreshSession: suspend () -> AuthOutcome,
    onTerminalAuthFailure: () -> Unit,
    uploadStatus: MutableState<String>,
) {
    // The three counter states are handed on to performUpload; this wrapper only stores the
    // returned string.
    uploadStatus.value = performUpload(
        dao, tokenProvider, dbTotal, dbPending, dbUploaded, refreshSession, onTerminalAuthFailure
    )
}
