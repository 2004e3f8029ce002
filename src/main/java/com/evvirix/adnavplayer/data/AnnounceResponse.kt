/*
 * Gson-mapped reply giving a registration id and pairing code, with the code's expiry and the
 * server's polling timings.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * pairingCodeExpiresAt stays a raw String with no date parsing, while both poll values are in
 * seconds.
 */
data class AnnounceResponse(
    @SerializedName("registration_id")
    val registrationId: String,
    @SerializedName("pairing_code")
    val pairingCode: String,
    @SerializedName("pairing_code_expires_at")
    val pairingCodeExpiresAt: String,
    @SerializedName("poll_interval_seconds")
    val pollIntervalSeconds: Int,
    @SerializedName("poll_max_wait_seconds")
    val pollMaxWaitSeconds: Int
)
