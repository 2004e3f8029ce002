package com.evvirix.adnavplayer.ui

import com.evvirix.adnavplayer.capture.uploadScreenshot
import com.evvirix.adnavplayer.data.ScreenshotUploadRequest

/** Uploads a screenshot, refreshing the session for the upload when it is needed. */
internal suspend fun uploadManualScreenshot(
    request: ScreenshotUploadRequest,
    tokenProvider: () -> String,
    refreshSession: suspend () -> AuthOutcome,
    onTerminalAuthFailure: () -> Unit
): Int = uploadScreenshot(request, tokenProvider) { refreshForUpload(refreshSession, onTerminalAuthFailure) }
