package com.evvirix.adnavplayer.runtime

import kotlinx.coroutines.sync.Mutex

/**
 * Общий замок на тяжёлую работу с медиа-ассетами (скачивание и чистка), чтобы они
 * не выполнялись одновременно.
 */
object AssetLock {
    /**
     * Mutex is not reentrant, so a holder must not lock it again.
     */
    val mutex = Mutex()

    /** true, если замок сейчас занят. */
    val busy: Boolean get() = mutex.isLocked
}
