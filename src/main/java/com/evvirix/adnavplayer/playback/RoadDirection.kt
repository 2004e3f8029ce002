package com.evvirix.adnavplayer.playback

/** The arrow of a road-sign row; [NONE] draws no arrow. Sent as its name in lowercase ("straight_left"). */
enum class RoadDirection { STRAIGHT, LEFT, RIGHT, STRAIGHT_LEFT, STRAIGHT_RIGHT, U_TURN, NONE }
