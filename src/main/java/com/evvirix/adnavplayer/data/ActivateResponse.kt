/*
 * Gson-mapped reply holding access and refresh tokens, their expires_in value, and optional
 * tenant, screen and description values.
 */
package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/**
 * tenantId, screenId and description are nullable, so their keys may be null or absent.
 */
data class ActivateResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("refresh_token")
    val refreshToken: String,
    @SerializedName("expires_in")
    val expiresIn: Int,
    @SerializedName("tenant_id")
    val tenantId: String?,
    @SerializedName("screen_id")
    val screenId: String?,
    @SerializedName("description")
    val description: String?
)
