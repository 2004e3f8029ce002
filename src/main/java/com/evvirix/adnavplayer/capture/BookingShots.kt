/*
 * Groups a day key, a shot count and the last shot time in milliseconds.
 */
package com.evvirix.adnavplayer.capture

data class BookingShots(
    val day: String,
    val count: Int,
    val lastAtMs: Long,
)
