/*
 * Describes one clip row: its kind, numbers and playback item, plus a display file name.
 */
package com.evvirix.adnavplayer.technician

import com.evvirix.adnavplayer.playback.PlaybackItem
import com.evvirix.adnavplayer.playback.PlaybackItemKind

/** Data for one clip row. */
data class TechnicianClip(
    val kind: PlaybackItemKind,
    val number: Int,
    val variantNumber: Int?,
    val item: PlaybackItem,
) {
    /**
     * This is the text after the last slash; a path without a slash is returned whole.
     */
    val fileName: String get() = item.localPath.substringAfterLast('/')
}
