package com.evvirix.adnavplayer.ui

/**
 * Refreshes the session after a 401 of an upload: true when the call may be retried with the new
 * token. A terminal failure goes to [onTerminalAuthFailure]; a transient one just ends the try.
 */
internal suspend fun refreshForUpload(
    refreshSession: suspend () -> AuthOutcome,
    onTerminalAuthFailure: () -> Unit,
): Boolean = when (refreshSession()) {
    AuthOutcome.OK -> true
    AuthOutcome.TRANSIENT -> false
    AuthOutcome.TERMINAL -> {
        onTerminalAuthFailure()
        false
    }
}
