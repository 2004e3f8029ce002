package com.evvirix.adnavplayer.runtime

/** The application lifecycle state machine. One object is authoritative at any time. */
sealed interface RuntimeState {
    /** Generating or reloading the per-screen config. */
    data object PreparingConfig : RuntimeState

    /** Waiting for the device to be activated with the shown pairing code. */
    data class WaitingActivation(val pairingCode: String, val registrationId: String) : RuntimeState

    /** Resolving the assets of the bound package. */
    data object ResolvingAssets : RuntimeState

    /** Refreshing the package from the server. */
    data object FetchingPackage : RuntimeState

    /** Validating and applying the downloaded package. */
    data object ApplyingPackage : RuntimeState

    /** Syncing/downloading the package's assets. */
    data object DownloadingAssets : RuntimeState

    /** Playback of the plan has started. */
    data class Playing(val plan: PlaybackPlan) : RuntimeState

    /** The device has been revoked. */
    data object DeviceRevoked : RuntimeState

    /** The server is unreachable; the plan keeps playing offline. */
    data class OfflinePlaying(val plan: PlaybackPlan) : RuntimeState

    /** No content to show at all. */
    data object FallbackNoContent : RuntimeState

    /** The device has to be paired before anything can run. */
    data object PairingRequired : RuntimeState

    /** Nothing could start safely. */
    data class FatalError(val message: String) : RuntimeState
}
