/*
 * Gson serializes both fields under the snake_case keys given in @SerializedName.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class ActivateRequest(
    @SerializedName("registration_id")
    val registrationId: String,
    @SerializedName("pairing_code")
    val pairingCode: String
)
