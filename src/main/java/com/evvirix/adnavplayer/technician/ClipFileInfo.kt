/*
 * Pairs a clip file's modified time and duration; either may be null.
 */
package com.evvirix.adnavplayer.technician

data class ClipFileInfo(val modifiedMs: Long?, val durationMs: Long?)
