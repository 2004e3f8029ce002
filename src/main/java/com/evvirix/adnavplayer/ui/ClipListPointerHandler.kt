package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Ждёт первое касание в каждом жесте по списку; уже потреблённые касания тоже учитываются.
 */
internal object ClipListPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A down already consumed by a child still ends the wait, because requireUnconsumed is
        // false.
        awaitEachGesture { awaitFirstDown(requireUnconsumed = false) }
    }
}
