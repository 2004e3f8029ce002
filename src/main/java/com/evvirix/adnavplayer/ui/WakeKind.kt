/*
 * Enumerates the four wake kinds that a Wake pairs with its token.
 */
package com.evvirix.adnavplayer.ui

internal enum class WakeKind { ENDED, ERROR, REEVALUATE, TECHNICIAN }
