package com.evvirix.adnavplayer.ui

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Шина запросов на обновление экрана. Хранит не больше одного необработанного запроса,
 * более старый при переполнении отбрасывается.
 */
object ScreenRefreshBus {
    /**
     * tryEmit always succeeds here; with no replay, a request sent while nothing collects is lost.
     */
    val requests = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
}
