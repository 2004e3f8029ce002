/*
 * Runs FeedRepository against the DeviceServerStandIn's feeds endpoint. The test first pairs a
 * session token over plain HTTP, then checks refresh results and the snapshot as the server
 * answers, refuses and finally stops serving feeds. fresh() clears the singleton before get(), so
 * each call acts like a new process that can only see the cache on disk. The test runs in
 * runBlocking because refresh is called as a suspend function.
 */
package com.evvirix.adnavplayer.runtime

import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.stubs.DeviceServerStandIn
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** FeedRepository against the stand-in's feeds endpoint: ETag, 304, 204, auth failure and the on-disk cache. */
@RunWith(RobolectricTestRunner::class)
class FeedRepositoryTest {
    private val server = DeviceServerStandIn()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = server.stop()

    private fun fresh(): FeedRepository {
        // Sets the private static field named "instance" to null so that get() builds a new
        // repository.
        ReflectionHelpers.setStaticField(FeedRepository::class.java, "instance", null)
        return FeedRepository.get(app)
    }

    /** A session token, paired as the device would. */
    private fun token(): String {
        // Sends a POST with a JSON body and parses the response as a JSON object; the status code
        // is not checked.
        fun post(path: String, body: String): JsonObject {
            val c = URL(server.baseUrl + path).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
            return JsonParser.parseString(c.inputStream.use { it.readBytes().decodeToString() }).asJsonObject
        }
        val reg = post("api/v1/device/announce", "{}")
        server.approve(reg["pairing_code"].asString)
        // The announce response is sent back to activate once its pairing code has been approved,
        // and access_token is taken from the answer.
        return post("api/v1/device/activate", reg.toString())["access_token"].asString
    }

    @Test
    fun cachedFeedOutlivesUnchangedAuthFailureAndRestartUntilTheServerHasNone() = runBlocking {
        // The API client is pointed at the test server before any refresh.
        ApiClient.setBaseUrl(server.baseUrl)
        val token = token()
        val feeds = fresh()
        assertEquals(FeedRepository.Result.Updated, feeds.refresh(token))
        val first = feeds.snapshot.value!!
        assertEquals("Berlin", first.weather?.city)
        // A second refresh with the same token returns Unchanged and keeps the same weather.
        assertEquals(FeedRepository.Result.Unchanged, feeds.refresh(token))
        assertEquals(first.weather, feeds.snapshot.value?.weather)
        // An unknown token gives Unauthorized and leaves the cached snapshot as it was.
        assertEquals(FeedRepository.Result.Unauthorized, feeds.refresh("at-unknown"))
        assertEquals(first.news, feeds.snapshot.value?.news)

        // A new process serves the cached file, and its ETag still gets a 304.
        val restarted = fresh()
        assertEquals(first.currency, restarted.snapshot.value?.currency)
        // The restarted repository still holds the cached ETag, so the server reports no change.
        assertEquals(FeedRepository.Result.Unchanged, restarted.refresh(token))

        server.setFeeds(null)
        // With no feeds on the server, refresh returns Cleared and the snapshot is emptied.
        assertEquals(FeedRepository.Result.Cleared, restarted.refresh(token))
        assertNull(restarted.snapshot.value)
        // A further new instance also starts empty, so Cleared removed the cached file too.
        assertNull(fresh().snapshot.value)
    }
}
