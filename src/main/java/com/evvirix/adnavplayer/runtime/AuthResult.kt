package com.evvirix.adnavplayer.runtime

/**
 * Итог попытки авторизации.
 *
 * * OK: сессия получена.
 * * TRANSIENT: временная ошибка, попытку можно повторить.
 * * TERMINAL: окончательная ошибка, повторять бессмысленно.
 */
enum class AuthResult { OK, TRANSIENT, TERMINAL }
