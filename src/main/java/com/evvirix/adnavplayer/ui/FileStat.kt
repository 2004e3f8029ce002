package com.evvirix.adnavplayer.ui

/**
 * Holds a file's size and modification time.
 */
internal data class FileStat(val sizeBytes: Long, val modifiedMs: Long)
