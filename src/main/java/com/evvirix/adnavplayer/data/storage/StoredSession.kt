/*
 * Holds one screen session's credentials and details as a single value of read-only fields.
 */
package com.evvirix.adnavplayer.data.storage

/**
 * Loading from the token storage yields null unless registrationId, accessToken and refreshToken
 * were all stored.
 */
data class StoredSession(
    val registrationId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
    val tenantId: String?,
    val screenId: String?,
    val description: String?,
)
