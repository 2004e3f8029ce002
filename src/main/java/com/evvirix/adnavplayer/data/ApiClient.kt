package com.evvirix.adnavplayer.data

import com.evvirix.adnavplayer.runtime.ScreenStatusTracker
import com.evvirix.adnavplayer.runtime.ServerClock
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the device-api Retrofit clients.
 *
 * The base URL is process-wide state, not a compile-time constant: the default
 * targets [DEFAULT_BASE_URL] and can be retargeted at runtime. A retarget rebuilds
 * the Retrofit instances; every later call uses the new host.
 */
object ApiClient {

    const val DEFAULT_BASE_URL = "https://device.player.example/"

    // True while the active base URL differs from the default.
    @Volatile
    private var overrideActive = false

    @Volatile
    private var baseUrl = DEFAULT_BASE_URL

    fun currentBaseUrl(): String = baseUrl

    // Correlation ID: each outbound request carries a fresh X-Correlation-ID header.
    private val correlationInterceptor = Interceptor { chain ->
        val original = chain.request()
        // This is an application interceptor, so it runs once per call. OkHttp's own retries and
        // redirects reuse the same ID, and header() replaces any ID already set.
        val correlationId = UUID.randomUUID().toString()
        chain.proceed(original.newBuilder().header("X-Correlation-ID", correlationId).build())
    }

    // Built once and shared by every Retrofit instance.
    private val okHttpClient: OkHttpClient by lazy {
        // Application interceptors run in the order added, so the later two see the request with
        // its correlation header already set.
        OkHttpClient.Builder()
            .addInterceptor(correlationInterceptor)
            .addInterceptor(ServerClock.interceptor)
            .addInterceptor(ScreenStatusTracker.interceptor)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * This must stay below baseUrl and okHttpClient, because object properties initialize in
     * source order and this one reads both.
     */
    @Volatile
    private var retrofit: Retrofit = buildRetrofit(baseUrl)

    @Volatile
    private var deviceApiRef: DeviceApi = retrofit.create(DeviceApi::class.java)

    @Volatile
    private var screenshotApiRef: ScreenshotApi = retrofit.create(ScreenshotApi::class.java)

    /** Current device-api client for the active base URL. */
    val deviceApi: DeviceApi get() = deviceApiRef

    /** Current screenshot-upload client for the active base URL. */
    val screenshotApi: ScreenshotApi get() = screenshotApiRef

    // APK downloads log headers only; everything else logs bodies.
    // Not added to okHttpClient.
    private fun debugLoggingInterceptor(): Interceptor {
        val bodyLogging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }
        val headerLogging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.HEADERS }
        return Interceptor { chain ->
            val path = chain.request().url.encodedPath
            // This is a substring match on the encoded path. Any URL containing the marker logs
            // headers only, so APK bodies never reach the log.
            if (APK_DOWNLOAD_PATH_MARKER in path) headerLogging.intercept(chain)
            else bodyLogging.intercept(chain)
        }
    }

    private fun buildRetrofit(url: String): Retrofit =
        Retrofit.Builder()
            .baseUrl(url)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    /** Retarget the API to [rawUrl] (a trailing slash is added if missing). No-op when
     *  the value is empty or invalid; the Retrofit clients are not rebuilt when the
     *  value is already in effect. */
    @Synchronized
    fun setBaseUrl(rawUrl: String) {
        // Invalid input returns here, before overrideActive or any client is touched.
        val normalized = normalizeBaseUrl(rawUrl) ?: return
        overrideActive = normalized != DEFAULT_BASE_URL
        if (normalized == baseUrl) return
        baseUrl = normalized
        // The shared OkHttpClient — and its interceptors — is reused as-is; only the
        // cheap per-base-URL Retrofit instances are rebuilt around it.
        retrofit = buildRetrofit(normalized)
        deviceApiRef = retrofit.create(DeviceApi::class.java)
        screenshotApiRef = retrofit.create(ScreenshotApi::class.java)
    }

    /**
     * Normalizes [raw] to a base URL with a trailing slash, or null when it is
     * blank or not a valid URL.
     */
    fun normalizeBaseUrl(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        val withSlash = if (trimmed.endsWith("/")) trimmed else "$trimmed/"
        // Reject malformed URLs before Retrofit is rebuilt around them.
        return if (withSlash.toHttpUrlOrNull() != null) withSlash else null
    }

    // Path marker of the APK download endpoint.
    private const val APK_DOWNLOAD_PATH_MARKER = "/device/app/download/"

    /**
     * Rewrites an absolute media URL to the active base URL's scheme/host/port when
     * the base URL was overridden; path, query and fragment are kept. Returns
     * [serverUrl] unchanged otherwise, or when either URL cannot be parsed.
     */
    fun mediaUrl(serverUrl: String): String {
        if (!overrideActive) return serverUrl
        val override = baseUrl.toHttpUrlOrNull() ?: return serverUrl
        val media = serverUrl.toHttpUrlOrNull() ?: return serverUrl
        return media.newBuilder()
            .scheme(override.scheme)
            .host(override.host)
            .port(override.port)
            .build()
            .toString()
    }
}
