package com.evvirix.adnavplayer.playback

/** Где поверх области видео размещён оверлей-виджет. */
enum class WidgetPosition { TOP, BOTTOM }
