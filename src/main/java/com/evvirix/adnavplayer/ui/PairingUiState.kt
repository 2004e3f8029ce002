/*
 * Lists every state the pairing, package, asset and playback screens can be in. Each state is
 * either a data object with no payload or a data class carrying a message or data. Because the
 * interface is sealed, a `when` over it can be exhaustive without an else branch, so adding a
 * state makes each such `when` fail to compile until it handles the new case.
 */
package com.evvirix.adnavplayer.ui

import com.evvirix.adnavplayer.data.AssetUrlDto
import com.evvirix.adnavplayer.data.CurrentPackageResponse
import com.evvirix.adnavplayer.data.DeviceConfigResponse
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackage
import com.evvirix.adnavplayer.data.download.DownloadedAsset
import com.evvirix.adnavplayer.data.storage.StoredSession
import com.evvirix.adnavplayer.playback.PlaybackItem

sealed interface PairingUiState {
    data object LoadingConfig : PairingUiState

    /** The first frame while the saved pairing is looked up. */
    data object SavedSessionChecking : PairingUiState

    /**
     * This and the other error, message, Unauthorized and SessionInvalid states carry only a plain
     * string. No exception or status code reaches the UI through them.
     */
    data class AnnounceError(
        val message: String
    ) : PairingUiState

    data object Announcing : PairingUiState

    data class WaitingForOperator(
        val pairingCode: String,
        val registrationId: String
    ) : PairingUiState

    data class ActivateError(
        val message: String
    ) : PairingUiState

    data class SessionInvalid(
        val message: String
    ) : PairingUiState

    data class Unauthorized(
        val message: String
    ) : PairingUiState

    data class RefreshError(
        val message: String
    ) : PairingUiState

    data object Refreshing : PairingUiState

    data class DeviceReady(
        val config: DeviceConfigResponse
    ) : PairingUiState

    data class PackageReady(
        val pkg: CurrentPackageResponse
    ) : PairingUiState

    data class PackageError(
        val message: String
    ) : PairingUiState

    data class PackageMessage(
        val message: String
    ) : PairingUiState

    /**
     * TokenRefreshed and SavedSessionFound both hold a StoredSession, so only the state type tells
     * them apart.
     */
    data class TokenRefreshed(
        val session: StoredSession
    ) : PairingUiState

    data class ConfigError(
        val message: String
    ) : PairingUiState

    data class SavedSessionFound(
        val session: StoredSession
    ) : PairingUiState

    data class PackageApplied(
        val applied: AppliedPackage
    ) : PairingUiState

    data object DownloadingAssets : PairingUiState

    data class AssetsDownloaded(
        val assets: List<DownloadedAsset>
    ) : PairingUiState

    data class DownloadError(
        val message: String
    ) : PairingUiState

    data object LoadingAssets : PairingUiState

    data class AssetsResolved(
        val urls: Map<String, AssetUrlDto>
    ) : PairingUiState

    data class AssetsError(
        val message: String
    ) : PairingUiState

    data class AssetsMessage(
        val message: String
    ) : PairingUiState

    data object LoadingPackage : PairingUiState

    /**
     * This is the only state that holds an access token. items and allAssets are separate lists,
     * so the full downloaded set is kept beside the playback items. publicationId and screenId are
     * nullable but have no default, so each construction must pass them, even as null. The last
     * three fields may be omitted.
     */
    data class Playing(
        val items: List<PlaybackItem>,
        val allAssets: List<DownloadedAsset>,
        val accessToken: String,
        val publicationId: String?,
        val screenId: String?,
        val fromStartup: Boolean = false,
        val versionNo: Int? = null,
        val packageHash: String? = null
    ) : PairingUiState
}
