package com.evvirix.adnavplayer.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Проба файла клипа по пути [path].
 */
internal class ProbeClipFile(private val path: String) : suspend (CoroutineScope) -> ClipProbe? {
    /**
     * Every invocation probes path afresh; this class caches nothing.
     */
    override suspend fun invoke(scope: CoroutineScope): ClipProbe? = probeFile(path)
}
