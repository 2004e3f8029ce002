/*
 * Brand colours of the player's own screens (pairing, preparing, fallback, diagnostics,
 * technician).
 */
package com.evvirix.adnavplayer.ui.theme

import androidx.compose.ui.graphics.Color

/** Dark neutral background. */
val evvirixNeutral = Color(0xFF111827)

/** Light text on [evvirixNeutral]. */
val evvirixOnDark = Color(0xFFF3F4F6)

/** Accent (pairing code, spinner, focus) that reads on [evvirixNeutral]. */
val evvirixPrimary = Color(0xFF38BDF8)
