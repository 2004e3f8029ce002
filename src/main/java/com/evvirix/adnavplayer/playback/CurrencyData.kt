package com.evvirix.adnavplayer.playback

/** The currency feed: rates with their [source] and [date] (YYYY-MM-DD). */
data class CurrencyData(
    val source: String?,
    val date: String?,
    val rates: List<Rate>,
) {
    /** [rate] is the price of [nominal] units of [code]; [change] is since the previous rate, null when not sent. */
    data class Rate(val code: String, val rate: Double, val change: Double?, val nominal: Int)
}
