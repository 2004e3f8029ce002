package com.evvirix.adnavplayer.playback

/** The colour scheme of a road sign; sent as its name in lowercase ("blue"). */
enum class RoadSignTheme { BLUE, GREEN, BROWN, YELLOW, WHITE }
