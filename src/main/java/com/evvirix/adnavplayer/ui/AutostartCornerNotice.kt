package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.evvirix.adnavplayer.playback.PairingCorner
import com.evvirix.adnavplayer.watchdog.AutostartSetup

/**
 * [AutostartSetup.cornerNotice] ("АВТО ДА" / "АВТО НЕТ") while it is set, drawn as a corner ladder
 * the ladder's height tall; the text is also in the semantics, for accessibility services.
 */
@Composable
fun AutostartCornerNotice(modifier: Modifier = Modifier) {
    val notice = AutostartSetup.cornerNotice.collectAsState().value ?: return
    val last = PairingCorner.rows().last()
    val height = with(LocalDensity.current) { (last.topPx + last.heightPx + 2).toDp() }
    CornerLadder(notice, modifier.height(height).semantics { text = AnnotatedString(notice) })
}
