package com.evvirix.adnavplayer.update

/**
 * Единое состояние цикла проверки/загрузки/установки обновления приложения.
 */
sealed interface AppUpdateState {

    /** Обновления ещё не проверялись. */
    data object Idle : AppUpdateState

    /** Идёт проверка наличия обновления. */
    data class Checking(val reason: String) : AppUpdateState

    /** Версии новее установленной не обнаружено. */
    data class UpToDate(val latestVersionCode: Int?, val reason: String) : AppUpdateState

    /** Скачивание APK */
    data class Downloading(
        val versionCode: Int,
        val progress: Float,   // 0f..1f; <0 когда прогресс неизвестен — тогда показываются байты
        val bytesDone: Long,
        val bytesTotal: Long,
    ) : AppUpdateState

    /** Запущена установка PackageInstaller-сессии. */
    data class Installing(val versionCode: Int) : AppUpdateState

    /** Показан системный экран подтверждения, ожидается действие пользователя. */
    data class PendingUserAction(val versionCode: Int) : AppUpdateState

    /** Ошибка на любом этапе. */
    data class Failed(val reason: String) : AppUpdateState

    /** Текущий этап ещё выполняется. */
    val inProgress: Boolean
        get() = this is Checking || this is Downloading || this is Installing

    /** Краткое человекочитаемое описание для строки статуса в UI. */
    fun label(): String = when (this) {
        is Idle -> "не проверялось"
        is Checking -> "проверка ($reason)"
        is UpToDate -> "актуально${latestVersionCode?.let { " (latest $it)" }.orEmpty()} — $reason"
        is Downloading -> "скачивание v$versionCode ${
            if (progress >= 0f) "${(progress * 100).toInt()}%" else "${bytesDone / 1024} KB"
        }"
        is Installing -> "установка v$versionCode…"
        is PendingUserAction ->
            "v$versionCode: подтвердите установку на экране"
        is Failed -> "ошибка: $reason"
    }
}
