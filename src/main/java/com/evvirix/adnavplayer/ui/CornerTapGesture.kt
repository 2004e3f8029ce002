package com.evvirix.adnavplayer.ui

import android.os.SystemClock
import android.util.Log
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import com.evvirix.adnavplayer.technician.TechnicianMode
import com.evvirix.adnavplayer.technician.TripleTapDetector

/**
 * Тап для жеста в углу: передаётся в [detector], и при срабатывании открывается инженерное окно.
 */
internal fun cornerTapGesture(detector: TripleTapDetector): suspend AwaitPointerEventScope.() -> Unit = gesture@{
    // Фаза Initial: тап виден раньше потомков.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Окно уже открыто — тапы не считаем.
    if (TechnicianMode.isOpen) return@gesture

    // Passes the pointer area size so the detector can judge tap position relative to it.
    val hit = detector.onTap(
        nowMs = SystemClock.elapsedRealtime(),
        x = down.position.x,
        y = down.position.y,
        width = size.width,
        height = size.height,
    )
    // Logs only when open returns true.
    if (hit && TechnicianMode.open(SystemClock.elapsedRealtime()))
        Log.i("TechnicianWindow", "opened by the corner gesture")
}
