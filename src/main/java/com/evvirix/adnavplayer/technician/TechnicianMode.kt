package com.evvirix.adnavplayer.technician

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Общее состояние режима установщика: открыт ли он и сколько экранов
 * к нему подключено.
 */
object TechnicianMode {

    /**
     * Observers of openedAtElapsedMs see every open and close.
     */
    private val opened = MutableStateFlow<Long?>(null)

    /** Момент открытия по монотонным часам; null — режим закрыт. */
    val openedAtElapsedMs: StateFlow<Long?> = opened

    /** Пока жест заблокирован, режим не открывается. */
    @Volatile
    var gestureBlocked: Boolean = false

    val isOpen: Boolean get() = opened.value != null

    private var screens = 0

    /**
     * Экраны регистрируются при появлении и снимаются при уходе;
     * с уходом последнего режим закрывается.
     */
    fun attach() {
        screens++
    }

    fun detach() {
        // The clamp stops an extra detach from driving the count negative, so the next attach
        // counts from one.
        screens = (screens - 1).coerceAtLeast(0)
        if (screens == 0) close()
    }

    /**
     * @return true, если режим открыт этим вызовом; без подключённых экранов,
     * при заблокированном жесте или уже открытом режиме — false.
     */
    fun open(nowElapsedMs: Long): Boolean {
        // An already open mode keeps its first open time, so a repeated gesture does not restart
        // the timeout.
        if (screens == 0 || gestureBlocked || isOpen) return false
        opened.value = nowElapsedMs
        return true
    }

    fun close() {
        opened.value = null
    }
}
