package com.evvirix.adnavplayer.data

/**
 * Закрытое множество причин ошибки/прерывания воспроизведения:
 *  • `asset_missing`     — медиа отсутствует (файла нет или не найден);
 *  • `asset_corrupt`     — медиа есть, но файл не разобрать;
 *  • `decode_error`      — декодер не справился;
 *  • `config_integrity`  — ошибка целостности конфигурации;
 *  • `other`             — fallback для неизвестной причины.
 */
object PlaybackErrorReason {
    /**
     * forWire returns these strings as they are, so editing one changes its output.
     */
    const val ASSET_MISSING = "asset_missing"
    const val ASSET_CORRUPT = "asset_corrupt"
    const val DECODE_ERROR = "decode_error"
    const val CONFIG_INTEGRITY = "config_integrity"
    const val OTHER = "other"

    /**
     * OTHER is in this set, so forWire passes an explicit "other" through unchanged. Any string
     * outside the set becomes OTHER.
     */
    private val KNOWN = setOf(ASSET_MISSING, ASSET_CORRUPT, DECODE_ERROR, CONFIG_INTEGRITY, OTHER)

    /**
     * `outcome` "error" → явная [reason], если она из закрытого множества, иначе [OTHER];
     * "interrupted" → [reason] из закрытого множества, неизвестная → [OTHER], отсутствующая → `null`;
     * любой другой outcome → `null`.
     */
    fun forWire(outcome: String, reason: String?): String? = when (outcome) {
        "error" -> reason?.takeIf { it in KNOWN } ?: OTHER
        "interrupted" -> reason?.let { if (it in KNOWN) it else OTHER }
        else -> null
    }

    /**
     * Классифицирует ошибку по [fileExists] и типу исключения.
     * `fileExists=false` — `asset_missing` независимо от исключения.
     */
    fun classify(fileExists: Boolean, kind: Kind): String = when {
        // Checked first, so a missing file outranks every Kind: classify(false, DECODER) gives
        // asset_missing.
        !fileExists -> ASSET_MISSING
        kind == Kind.FILE_NOT_FOUND -> ASSET_MISSING
        kind == Kind.MALFORMED -> ASSET_CORRUPT
        kind == Kind.DECODER -> DECODE_ERROR
        else -> OTHER
    }

    /** Обобщённый тип исключения. */
    enum class Kind { FILE_NOT_FOUND, MALFORMED, DECODER, OTHER }
}
