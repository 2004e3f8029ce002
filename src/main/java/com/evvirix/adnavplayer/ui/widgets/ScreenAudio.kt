package com.evvirix.adnavplayer.ui.widgets

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// Разрешён ли звук на экране; по умолчанию — да.
val LocalScreenAudioAllowed: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }
