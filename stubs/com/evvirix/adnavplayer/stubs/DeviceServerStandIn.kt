package com.evvirix.adnavplayer.stubs

import com.evvirix.adnavplayer.playback.LayoutWidget
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * STAND-IN for the device server, used by tests and the start runner only; it is not the real
 * backend. It answers the app's [com.evvirix.adnavplayer.data.DeviceApi] calls over plain HTTP on
 * 127.0.0.1 (announce/activate pairing, token refresh, config, current package, asset and logo
 * access, media files, delivery acks, heartbeats) and serves what [dataDir] holds: `config.json`
 * (DeviceConfigResponse fields), `package.json` (CurrentPackageResponse without package_hash and
 * media) and `media/<content_version_id or asset_id>.<ext>`. package_hash and the ETags are sha256
 * of the served content. The operator side is the public API: [approve], [revoke], [setPackage],
 * [clearPackage], [setConfig], [stop], [restart]; [requests], [acks] and [heartbeats] record what came in.
 * Remote commands: [queueCommand] (types as [com.evvirix.adnavplayer.data.DeviceCommandTypes] names
 * them) hands them out on the next commands/next, [commandAcks] records their acks; [publishRelease]
 * offers a player release on app/latest (ETag: its sha256) and serves its file on app/download.
 * Feeds: `feeds.json` (FeedParser's names) with an ETag, 204 when none is set ([setFeeds]). A layout's
 * relative widget URLs are served here: `web` pages over HTTPS ([HttpsPages], started on first
 * use), `stream` files (`hls/`) over HTTP.
 * Playback reporting: it also takes playback events and screenshots, kept in [events] and
 * [screenshots]; [refuseEvents] makes it refuse events for a while.
 */
class DeviceServerStandIn(port: Int = 0, val dataDir: File = defaultDataDir()) {

    /** A device announce: its pairing code becomes usable once [approved]. */
    class Registration(val registrationId: String, val pairingCode: String) {
        @Volatile var approved = false
    }

    private class Session(val registrationId: String) {
        @Volatile var revoked = false
    }

    private val gson = Gson()
    private var executor: ExecutorService = Executors.newCachedThreadPool()
    private var server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    var pollIntervalSeconds = 2
    var pollMaxWaitSeconds = 30
    var expiresInSeconds = 900

    /** Every request as "METHOD /path", in arrival order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    val acks: MutableList<JsonObject> = CopyOnWriteArrayList()
    val heartbeats: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Playback events taken in, each once (by idempotency_key), in arrival order. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Screenshot uploads taken in (proof shots and manual ones), as sent. */
    val screenshots: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** While set, events/playback answers 503, as a server that refuses events for a while. */
    @Volatile var refuseEvents = false
    /** Announces in arrival order. */
    val registrations: MutableList<Registration> = CopyOnWriteArrayList()

    private val accessTokens = ConcurrentHashMap<String, Session>()
    private val refreshTokens = ConcurrentHashMap<String, Session>()

    /** Command acks by command id. */
    val commandAcks: MutableMap<String, JsonObject> = ConcurrentHashMap()
    private val queuedCommands = ConcurrentLinkedQueue<JsonObject>()

    private class Release(val json: JsonObject, val file: ByteArray, val channel: String)
    @Volatile private var release: Release? = null

    @Volatile private var config: JsonObject = readJson(File(dataDir, "config.json"))
    @Volatile private var pkg: JsonObject? = File(dataDir, "package.json").takeIf { it.exists() }?.let(::readJson)
    @Volatile private var feeds: JsonObject? = File(dataDir, "feeds.json").takeIf { it.exists() }?.let(::readJson)
    private var https: HttpsPages? = null
    /** The HTTPS host of the layouts' web pages, started on first use. */
    val httpsPages: HttpsPages get() = synchronized(this) { https ?: HttpsPages(dataDir).also { https = it } }

    init {
        serve()
    }

    private fun serve() {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                e.printStackTrace()
                runCatching { send(ex, 500, null) }
            } finally {
                ex.close()
            }
        }
        server.executor = executor
        server.start()
    }

    // ---- operator side ----

    /** Pairing codes announced but not yet approved, oldest first. */
    fun pendingPairingCodes(): List<String> = registrations.filter { !it.approved }.map { it.pairingCode }

    /** Approves [pairingCode]; the device's next activate gets a session. False when unknown. */
    fun approve(pairingCode: String): Boolean {
        val reg = registrations.firstOrNull { it.pairingCode == pairingCode } ?: return false
        reg.approved = true
        return true
    }

    /** Revokes the device: every issued session dies (refresh 401, device endpoints 404). */
    fun revoke() {
        accessTokens.values.forEach { it.revoked = true }
        refreshTokens.clear()
        registrations.clear()
    }

    fun setPackage(json: JsonObject) { pkg = json.deepCopy() }
    fun setPackage(file: File) { pkg = readJson(file) }
    fun clearPackage() { pkg = null }
    /** The package as set (without package_hash and media), for a test to change and set back. */
    fun packageJson(): JsonObject? = pkg?.deepCopy()

    fun setConfig(json: JsonObject) { config = json.deepCopy() }
    fun setConfig(file: File) { config = readJson(file) }
    fun configJson(): JsonObject = config.deepCopy()

    /** Queues a command of [type] for the device's next poll; returns its id. */
    fun queueCommand(type: String, payload: JsonObject? = null): String {
        val id = "cmd-" + UUID.randomUUID()
        queuedCommands += obj("id" to id, "type" to type, "payload" to payload)
        return id
    }

    /** Publishes [file] as release [versionCode] of [channel]; [sha256] is the hash announced. */
    fun publishRelease(versionCode: Int, file: ByteArray, sha256: String = sha256(file), channel: String = "stable") {
        release = Release(obj(
            "version_code" to versionCode, "version_name" to "1.$versionCode",
            "sha256" to sha256, "size_bytes" to file.size,
        ), file, channel)
    }
    /** The feeds served to every screen; null answers 204. */
    fun setFeeds(json: JsonObject?) { feeds = json?.deepCopy() }
    fun feedsJson(): JsonObject? = feeds?.deepCopy()

    fun stop() {
        https?.stop()
        server.stop(0)
        executor.shutdownNow()
    }

    /** Serves again on [port] after [stop], knowing all it knew (devices, sessions, package, config). */
    fun restart() {
        https = null
        executor = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        serve()
    }

    // ---- HTTP side ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests += "${ex.requestMethod} $path"
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            ex.requestMethod == "GET" && path.startsWith("/files/") -> serveFile(ex, path.removePrefix("/files/"))
            ex.requestMethod == "GET" && path.startsWith("/hls/") -> serveFile(ex, path.removePrefix("/hls/"), "hls")
            path == "/api/v1/device/announce" -> announce(ex)
            path == "/api/v1/device/activate" -> activate(ex, parse(body))
            path == "/api/v1/device/auth/refresh" -> refresh(ex)
            // The settings panel's "Test connection" probe.
            path == "/api/v1/health" -> sendJson(ex, 200, obj("status" to "ok"))
            else -> {
                // Every other endpoint needs a live access token: unknown is 401, revoked is 404.
                val session = accessTokens[bearer(ex)] ?: return send(ex, 401, null)
                if (session.revoked) return send(ex, 404, null)
                deviceCall(ex, path, parse(body), session)
            }
        }
    }

    private fun deviceCall(ex: HttpExchange, path: String, body: JsonObject, session: Session) {
        when (path) {
            "/api/v1/device/config" -> {
                val json = config.deepCopy().apply { addProperty("registration_id", session.registrationId) }
                // A relative logo access_url in config.json is served as an absolute URL back here.
                json.getAsJsonObject("owner_logo")?.let { logo ->
                    val url = logo["access_url"]?.asString ?: ""
                    if (!url.startsWith("http")) logo.addProperty("access_url", baseUrl + url.removePrefix("/"))
                }
                sendTagged(ex, gson.toJson(json))
            }
            "/api/v1/device/packages/current" -> {
                val json = servedPackage() ?: return send(ex, 204, null)
                sendTagged(ex, gson.toJson(json), "\"${json["package_hash"].asString}\"")
            }
            ASSETS_PATH -> {
                val urls = JsonObject()
                body.getAsJsonArray("content_version_ids")?.forEach { id ->
                    val file = mediaFile(id.asString) ?: return@forEach
                    urls.add(id.asString, obj("url" to fileUrl(file), "expires_at" to inOneHour()))
                }
                sendJson(ex, 200, obj("data" to obj("urls" to urls)))
            }
            LOGO_PATH -> {
                val file = mediaFile(body["asset_id"]?.asString ?: "") ?: return send(ex, 404, null)
                sendJson(ex, 200, obj("data" to obj("url" to fileUrl(file), "version_id" to sha256(file.readBytes()).take(16))))
            }
            "/api/v1/device/commands/delivery-ack" -> {
                acks += body
                sendJson(ex, 200, obj(
                    "id" to UUID.randomUUID().toString(),
                    "delivery_status" to body["acked_status"]?.asString,
                    "acked_at" to Instant.now().toString(),
                ))
            }
            "/api/v1/device/heartbeat" -> {
                heartbeats += body
                // The answer carries the configured interval, which the player follows.
                sendJson(ex, 200, obj(
                    "status" to "ok", "server_time" to Instant.now().toString(),
                    "heartbeat_interval_seconds" to config["heartbeat_interval_seconds"]?.asInt,
                ))
            }
            "/api/v1/device/events/playback" -> playbackEvents(ex, body)
            "/api/v1/device/screenshots" -> {
                // A screenshot without a kind or a decodable image is malformed.
                val image = runCatching { Base64.getDecoder().decode(body["image_base64"].asString) }.getOrNull()
                if (image == null || image.isEmpty() || body["kind"] == null) return send(ex, 422, null)
                screenshots += body
                sendJson(ex, 201, obj("id" to UUID.randomUUID().toString()))
            }
            "/api/v1/device/feeds" -> feeds?.let { sendTagged(ex, gson.toJson(it)) } ?: send(ex, 204, null)
            "/api/v1/device/commands/next" -> {
                val commands = JsonArray()
                while (true) commands.add(queuedCommands.poll() ?: break)
                if (commands.isEmpty) send(ex, 204, null) else sendJson(ex, 200, obj("commands" to commands))
            }
            "/api/v1/device/app/latest" -> {
                val channel = ex.requestURI.query?.substringAfter("channel=")?.substringBefore("&")
                val r = release?.takeIf { it.channel == channel } ?: return send(ex, 204, null)
                sendTagged(ex, gson.toJson(r.json), "\"${r.json["sha256"].asString}\"")
            }
            else -> when {
                path.startsWith("/api/v1/device/commands/") && path.endsWith("/ack") -> {
                    val id = path.removePrefix("/api/v1/device/commands/").removeSuffix("/ack")
                    commandAcks[id] = body
                    sendJson(ex, 200, obj("id" to id, "status" to body["status"]?.asString))
                }
                path.startsWith("/api/v1/device/app/download/") -> {
                    val r = release?.takeIf { path.endsWith("/" + it.json["version_code"].asInt) }
                        ?: return send(ex, 404, null)
                    ex.responseHeaders["Content-Type"] = "application/vnd.android.package-archive"
                    send(ex, 200, r.file)
                }
                else -> send(ex, 404, null)
            }
        }
    }

    /** 503 while [refuseEvents]; 422 for a batch with an event that lacks a field the device must send, or leaves it blank. */
    private fun playbackEvents(ex: HttpExchange, body: JsonObject) {
        if (refuseEvents) return send(ex, 503, null)
        val batch = body.getAsJsonArray("events")?.map { it.asJsonObject } ?: emptyList()
        if (batch.any { e -> EVENT_FIELDS.any { e[it]?.takeIf { v -> v.isJsonPrimitive }?.asString.isNullOrBlank() } }) {
            return send(ex, 422, null)
        }
        val known = events.map { it["idempotency_key"].asString }.toSet()
        val fresh = batch.filter { it["idempotency_key"].asString !in known }
        events += fresh
        sendJson(ex, 200, obj(
            "batch_id" to UUID.randomUUID().toString(),
            "received_count" to batch.size,
            "deduplicated_count" to batch.size - fresh.size,
        ))
    }

    private fun announce(ex: HttpExchange) {
        val reg = Registration(UUID.randomUUID().toString(), newPairingCode())
        registrations += reg
        sendJson(ex, 200, obj(
            "registration_id" to reg.registrationId,
            "pairing_code" to reg.pairingCode,
            "pairing_code_expires_at" to Instant.now().plusSeconds(600).toString(),
            "poll_interval_seconds" to pollIntervalSeconds,
            "poll_max_wait_seconds" to pollMaxWaitSeconds,
        ))
    }

    private fun activate(ex: HttpExchange, body: JsonObject) {
        val reg = registrations.firstOrNull { it.registrationId == body["registration_id"]?.asString }
        if (reg == null || reg.pairingCode != body["pairing_code"]?.asString) return send(ex, 401, null)
        if (!reg.approved) return send(ex, 204, null)
        val tokens = issueTokens(Session(reg.registrationId))
        tokens.addProperty("tenant_id", config["tenant_id"]?.asString)
        tokens.addProperty("screen_id", config["screen_id"]?.asString)
        tokens.addProperty("description", "Stand-in screen")
        sendJson(ex, 200, tokens)
    }

    private fun refresh(ex: HttpExchange) {
        val session = refreshTokens.remove(bearer(ex)) ?: return send(ex, 401, null)
        sendJson(ex, 200, issueTokens(session))
    }

    private fun issueTokens(session: Session): JsonObject {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = session
        refreshTokens[refresh] = session
        return obj("access_token" to access, "refresh_token" to refresh, "expires_in" to expiresInSeconds)
    }

    /** The package as served: package_hash over its JSON and every media file, and the assets URL. */
    private fun servedPackage(): JsonObject? {
        val json = pkg?.deepCopy() ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(gson.toJson(json).toByteArray())
        json.getAsJsonArray("items")?.forEach { item ->
            mediaFile(item.asJsonObject["content_version_id"].asString)?.let { digest.update(it.readBytes()) }
        }
        json.addProperty("package_hash", digest.digest().joinToString("") { "%02x".format(it) })
        json.add("media", obj("assets_access_url" to baseUrl + ASSETS_PATH.removePrefix("/")))
        // Relative widget URLs point here: web pages over HTTPS, streams over HTTP.
        json.getAsJsonArray("items")?.forEach { item ->
            item.asJsonObject.getAsJsonObject("layout")?.getAsJsonArray(LayoutWidget.WIDGETS)?.forEach { w ->
                val widget = w.asJsonObject
                val url = widget[LayoutWidget.URL]?.asString ?: return@forEach
                if (url.startsWith("http")) return@forEach
                val base = if (widget[LayoutWidget.KIND]?.asString == LayoutWidget.KIND_WEB) httpsPages.baseUrl else baseUrl
                widget.addProperty(LayoutWidget.URL, base + url)
            }
        }
        return json
    }

    private fun serveFile(ex: HttpExchange, name: String, dir: String = "media") {
        val file = File(dataDir, "$dir/$name").takeIf { it.isFile && it.parentFile == File(dataDir, dir) }
            ?: return send(ex, 404, null)
        ex.responseHeaders["Content-Type"] = contentType(file)
        send(ex, 200, file.readBytes())
    }

    /** The media file named [id] plus an extension, if any. */
    private fun mediaFile(id: String): File? =
        File(dataDir, "media").listFiles()?.firstOrNull { it.nameWithoutExtension == id }

    private fun fileUrl(file: File) = "${baseUrl}files/${file.name}"

    private fun contentType(file: File) = when (file.extension.lowercase()) {
        "mp4" -> "video/mp4"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "m3u8" -> "application/vnd.apple.mpegurl"
        "ts" -> "video/mp2t"
        else -> "application/octet-stream"
    }

    /** 200 with an ETag of [json] (or [etag]), or 304 when If-None-Match carries that ETag. */
    private fun sendTagged(ex: HttpExchange, json: String, etag: String = "\"${sha256(json.toByteArray())}\"") {
        ex.responseHeaders["ETag"] = etag
        if (ex.requestHeaders.getFirst("If-None-Match") == etag) return send(ex, 304, null)
        ex.responseHeaders["Content-Type"] = "application/json"
        send(ex, 200, json.toByteArray())
    }

    private fun sendJson(ex: HttpExchange, code: Int, json: JsonObject) {
        ex.responseHeaders["Content-Type"] = "application/json"
        send(ex, code, gson.toJson(json).toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray?) {
        // -1 sends no body (204/304/errors); otherwise a fixed Content-Length.
        ex.sendResponseHeaders(code, if (bytes == null) -1 else bytes.size.toLong())
        bytes?.let { ex.responseBody.write(it) }
    }

    private fun bearer(ex: HttpExchange): String =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""

    private fun parse(body: String): JsonObject =
        runCatching { JsonParser.parseString(body).asJsonObject }.getOrDefault(JsonObject())

    private fun newPairingCode(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..6).map { alphabet.random() }.joinToString("")
    }

    private fun inOneHour() = Instant.now().plusSeconds(3600).toString()

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        for ((k, v) in pairs) when (v) {
            null -> {}
            is JsonObject -> add(k, v)
            is JsonArray -> add(k, v)
            is Number -> addProperty(k, v)
            else -> addProperty(k, v.toString())
        }
    }

    companion object {
        const val ASSETS_PATH = "/api/v1/device/assets/access"
        const val LOGO_PATH = "/api/v1/device/branding/logo-access"
        private val EVENT_FIELDS = listOf(
            "publication_id", "playlist_item_id", "screen_id", "content_version_id",
            "started_at", "outcome", "idempotency_key",
        )

        /** stubs/data, found from the app module (where mvn runs tests) or the worktree root. */
        fun defaultDataDir(): File =
            listOf(File("../stubs/data"), File("stubs/data")).firstOrNull { it.isDirectory }
                ?: error("stubs/data not found from ${File(".").absolutePath}")

        private fun readJson(file: File): JsonObject = JsonParser.parseString(file.readText()).asJsonObject

        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
