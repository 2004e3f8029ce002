/*
 * Lists the states a playback view can report, from loading to idle.
 */
package com.evvirix.adnavplayer.ui

enum class PlaybackState {
    LOADING,
    READY,
    PLAYING,
    ENDED,
    ERROR,
    IDLE,
}
