/*
 * Gson model of a token refresh reply; refreshToken may be absent, while accessToken and expiresIn
 * are non-null.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

data class RefreshTokenResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("expires_in") val expiresIn: Int,
)
