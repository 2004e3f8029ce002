/*
 * Declares the Retrofit calls a device makes to its backend: activation and announce, config,
 * package and feed fetches, heartbeat, command polling and acks, token refresh, app update checks
 * and downloads, playback event upload, and asset and logo access. Every call except activate and
 * announce takes an Authorization header built by the caller. Every method but announce returns
 * Response<T>, so HTTP errors come back as status codes for the caller to inspect, and
 * DeliveryAckPolicy.isFinal is one such check. Calls that take If-None-Match let the caller send a
 * stored ETag and get back a not-modified reply with no body.
 */
package com.evvirix.adnavplayer.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DeviceApi {

    @POST("api/v1/device/activate")
    suspend fun activate(@Body request: ActivateRequest): Response<ActivateResponse>

    /**
     * Because this returns the bare body type, Retrofit raises a non-2xx status as an
     * HttpException instead.
     */
    @POST("api/v1/device/announce")
    suspend fun announce(@Body request: AnnounceRequest): AnnounceResponse

    @GET("api/v1/device/config")
    suspend fun getConfig(
        @Header("Authorization") authorization: String,
        @Header("If-None-Match") ifNoneMatch: String? = null
    ): Response<DeviceConfigResponse>

    /**
     * A null screenId drops the screen_id query parameter entirely.
     */
    @GET("api/v1/device/packages/current")
    suspend fun getCurrentPackage(
        @Header("Authorization") authorization: String,
        @Header("If-None-Match") ifNoneMatch: String? = null,
        @Query("screen_id") screenId: String? = null
    ): Response<CurrentPackageResponse>

    /**
     * If DeliveryAckPolicy.isFinal marks the response code as final, the caller must not resend
     * this request.
     */
    @POST("api/v1/device/commands/delivery-ack")
    suspend fun ackDelivery(
        @Header("Authorization") authorization: String,
        @Body request: DeliveryAckRequest
    ): Response<DeliveryAckResponse>

    /**
     * Feeds arrive as a raw ResponseBody that the caller parses and must close.
     */
    @GET("api/v1/device/feeds")
    suspend fun getFeeds(
        @Header("Authorization") authorization: String,
        @Header("If-None-Match") ifNoneMatch: String? = null,
        @Query("screen_id") screenId: String? = null
    ): Response<ResponseBody>

    @POST("api/v1/device/heartbeat")
    suspend fun sendHeartbeat(
        @Header("Authorization") authorization: String,
        @Body request: HeartbeatRequest
    ): Response<HeartbeatResponse>

    @GET("api/v1/device/commands/next")
    suspend fun getCommands(
        @Header("Authorization") authorization: String
    ): Response<DeviceCommandsResponse>

    @POST("api/v1/device/commands/{commandId}/ack")
    suspend fun ackCommand(
        @Path("commandId") commandId: String,
        @Header("Authorization") authorization: String,
        @Body request: CommandAckRequest
    ): Response<CommandAckResponse>

    @POST("api/v1/device/auth/refresh")
    suspend fun refreshToken(
        @Header("Authorization") authorization: String
    ): Response<RefreshTokenResponse>

    @GET("api/v1/device/app/latest")
    suspend fun getLatestApp(
        @Header("Authorization") authorization: String,
        @Header("If-None-Match") ifNoneMatch: String? = null,
        @Query("channel") channel: String? = null
    ): Response<AppReleaseDto>

    @GET("api/v1/device/app/download/{versionCode}")
    @Streaming
    suspend fun downloadApp(
        @Header("Authorization") authorization: String,
        @Path("versionCode") versionCode: Int,
        @Query("channel") channel: String? = null
    ): Response<ResponseBody>

    @POST("api/v1/device/events/playback")
    suspend fun uploadPlaybackEvents(
        @Header("Authorization") authorization: String,
        @Body request: PlaybackEventsUploadRequest
    ): Response<PlaybackEventsUploadResponse>

    @POST
    suspend fun resolveAssets(
        @Url url: String,
        @Header("Authorization") authorization: String,
        @Body request: AssetsAccessRequest
    ): Response<AssetsAccessResponse>

    @POST
    suspend fun resolveLogo(
        @Url url: String,
        @Header("Authorization") authorization: String,
        @Body request: LogoAccessRequest
    ): Response<LogoAccessResponse>
}
