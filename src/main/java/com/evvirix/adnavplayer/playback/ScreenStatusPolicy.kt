package com.evvirix.adnavplayer.playback

/**
 * Чистое решение: каким статусом показать экран. Проверки идут по порядку:
 * нет сети, нет связи с сервером, идёт загрузка роликов, мало места, нет расписания;
 * если ничего не сработало — «всё хорошо».
 *
 * Сбой связи с сервером считается ошибкой, только если последняя неудача позже
 * последнего успеха и успеха ещё не было либо он старше [SERVER_GRACE_MS].
 */
object ScreenStatusPolicy {

    enum class Level { OK, INFO, WARN, ERROR }
    data class Status(val level: Level, val text: String?)

    /** Сколько мс после последнего успешного обмена с сервером сбой ещё не считается ошибкой. */
    const val SERVER_GRACE_MS = 90_000L
    /** Запас свободного места ниже которого — предупреждение (байты). */
    const val LOW_DISK_BYTES = 100L shl 20   // 100 МБ

    fun compute(
        nowMs: Long,
        networkConnected: Boolean,
        lastServerOkMs: Long,
        lastServerFailMs: Long,
        failReason: String?,
        downloadDone: Int,
        downloadTotal: Int,
        noSchedule: Boolean,
        diskFreeBytes: Long?,
        playing: Boolean
    ): Status {
        // When playing is true, both error texts get this suffix.
        val mem = if (playing) " · показ из памяти" else ""
        // 1) Нет сети вообще — самое очевидное.
        if (!networkConnected) return Status(Level.ERROR, "Нет сети (Wi-Fi / SIM)$mem")

        // 2) Последняя попытка связи провалилась и уже не «свежо» — связи с сервером нет.
        val lastAttemptFailed = lastServerFailMs > lastServerOkMs
        // lastServerOkMs of 0 means no success yet, so a newer failure is an error at once.
        // Otherwise the grace applies: with a success at 10 000 and now at 95 000, 85 000 < 90
        // 000, so no error yet.
        val stale = lastServerOkMs == 0L || (nowMs - lastServerOkMs) >= SERVER_GRACE_MS
        if (lastAttemptFailed && stale) {
            val why = if (failReason != null) ": $failReason" else ""
            return Status(Level.ERROR, "Нет связи с сервером$why$mem")
        }

        // 3) Качаем ролики.
        if (downloadTotal > 0 && downloadDone < downloadTotal)
            // Skipped when downloadTotal is 0, so an empty download set never shows progress.
            return Status(Level.INFO, "Загрузка роликов $downloadDone/$downloadTotal")

        // 4) Заканчивается место.
        if (diskFreeBytes != null && diskFreeBytes < LOW_DISK_BYTES)
            // Integer division rounds down, so 52 428 800 free bytes shows as "50 МБ". A null size
            // skips this check.
            return Status(Level.WARN, "Мало места: ${diskFreeBytes / 1_048_576L} МБ")

        // 5) Для экрана нет расписания.
        if (noSchedule) return Status(Level.WARN, "Нет расписания для экрана")

        return Status(Level.OK, null)
    }

    /** Короткая причина ошибки для подписи. */
    fun reasonOf(e: Throwable): String = when (e::class.java.simpleName) {
        "UnknownHostException" -> "DNS (нет интернета?)"
        "ConnectException" -> "сервер не отвечает"
        "SocketTimeoutException" -> "таймаут"
        "SSLHandshakeException", "SSLProtocolException", "SSLException" ->
            "SSL (проверьте время на плате)"
        else -> e::class.java.simpleName
    }
}
