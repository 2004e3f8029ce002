package com.evvirix.adnavplayer.ui

import com.evvirix.adnavplayer.data.AssetUrlDto

/** Где сейчас процесс. */
internal sealed interface Step {

    /** Ожидание. */
    data object Idle : Step

    /** Запрос конфигурации по accessToken. */
    data class Config(val accessToken: String) : Step

    /** Показать данные регистрации. */
    data class Activate(val registrationId: String, val pairingCode: String, val pollIntervalSeconds: Int) : Step

    /** Тянем пакет. */
    data object FetchPackage : Step

    /** Сообщить облаку «я здесь». */
    data object Announce : Step

    /** Узнать пути к ресурсам. */
    data class ResolveAssets(val assetsAccessUrl: String, val versionIds: List<String>) : Step

    /** Пути узнали — скачать. */
    data class DownloadAssets(val urls: Map<String, AssetUrlDto>) : Step

    /** Только обновление, без опроса конфигурации. */
    data object RefreshOnly : Step

    /** Сначала обновление, затем опрос конфигурации. */
    data object RefreshThenConfig : Step

    /** Обновление при старте приложения. */
    data object BootRefresh : Step
}
