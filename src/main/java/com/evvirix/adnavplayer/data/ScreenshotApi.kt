/*
 * Retrofit endpoint that posts a screenshot with a caller-supplied Authorization header and
 * returns the raw Response, leaving status checks to callers.
 */
package com.evvirix.adnavplayer.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ScreenshotApi {
    @POST("api/v1/device/screenshots")
    suspend fun upload(
        @Header("Authorization") authorization: String,
        @Body request: ScreenshotUploadRequest,
    ): Response<ResponseBody>
}
