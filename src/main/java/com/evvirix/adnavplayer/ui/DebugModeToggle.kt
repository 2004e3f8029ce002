package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** A long press on the playback screen turns its debug mode on or off. */
internal class DebugModeToggle(private val debugMode: MutableState<Boolean>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onLongPress = { debugMode.toggleDebugMode() })
    }

    companion object {
        private fun MutableState<Boolean>.toggleDebugMode() {
            value = !value
        }
    }
}
