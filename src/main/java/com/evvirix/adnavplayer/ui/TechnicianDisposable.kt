/*
 * Undoes technician-mode wiring when the effect ends; only the main screen, with no extra role,
 * unblocks the gesture before detaching.
 */
package com.evvirix.adnavplayer.ui

import androidx.compose.runtime.DisposableEffectResult
import com.evvirix.adnavplayer.technician.TechnicianMode

class TechnicianDisposable(private val extra: ExtraScreenRole?) : DisposableEffectResult {
        override fun dispose() {
            if (extra == null) TechnicianMode.gestureBlocked = false
            TechnicianMode.detach()
        }
    }
