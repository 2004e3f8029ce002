package com.evvirix.adnavplayer.ui

/** Пульс очереди: вид и токен. */
internal data class Wake(val kind: WakeKind, val token: Int)
