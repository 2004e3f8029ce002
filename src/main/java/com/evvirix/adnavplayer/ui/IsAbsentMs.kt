/*
 * Treats only null as absent, so zero counts as present.
 */
package com.evvirix.adnavplayer.ui

internal fun isAbsentMs(value: Long?): Boolean = value == null
