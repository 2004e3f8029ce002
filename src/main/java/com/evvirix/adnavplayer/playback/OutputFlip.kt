package com.evvirix.adnavplayer.playback

/** Mirroring of an output segment, applied before its rotation (see [OutputSegment]). */
enum class OutputFlip { NONE, H, V }
