package com.evvirix.adnavplayer.ui

/**
 * A when expression over these values must handle all three.
 */
enum class AuthOutcome {
    /** Успех. */
    OK,
    /** Временный сбой. */
    TRANSIENT,
    /** Терминальный провал. */
    TERMINAL,
}
