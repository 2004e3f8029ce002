/*
 * Models the three outcomes of a session refresh so that UI code can branch on them exhaustively
 * with when.
 */
package com.evvirix.adnavplayer.ui

import com.evvirix.adnavplayer.data.storage.StoredSession

/** Результат обновления сессии для UI. */
internal sealed interface RefreshResult {
    data class Success(val session: StoredSession) : RefreshResult
    data object Unauthorized : RefreshResult
    data class Error(val message: String) : RefreshResult
}
