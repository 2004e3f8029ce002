package com.evvirix.adnavplayer.ui

/**
 * Lightweight per-clip media info: duration and dimensions, each null
 * when unknown.
 */
internal data class ClipProbe(
    val durationMs: Long?,
    val width: Int?,
    val height: Int?,
)
