package com.evvirix.adnavplayer.data.storage

/** Persists the screen session credentials on the device. */
interface TokenStorage {
    fun save(session: StoredSession)
    /**
     * Null means no complete session; the prefs implementation also returns null on read errors.
     */
    fun load(): StoredSession?
    fun clear()
}
