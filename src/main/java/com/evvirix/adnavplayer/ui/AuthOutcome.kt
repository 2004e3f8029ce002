package com.evvirix.adnavplayer.ui

/**
 * How refreshing the session ended.
 */
enum class AuthOutcome {
    /** Успех. */
    OK,
    /** Временный сбой. */
    TRANSIENT,
    /** Терминальный провал. */
    TERMINAL,
}
