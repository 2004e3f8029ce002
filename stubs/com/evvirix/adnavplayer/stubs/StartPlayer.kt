package com.evvirix.adnavplayer.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evvirix.adnavplayer.BuildConfig
import com.evvirix.adnavplayer.MainActivity
import com.evvirix.adnavplayer.data.DeviceCommandTypes
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.debug.DebugFlags
import com.evvirix.adnavplayer.playback.FeedParser
import com.evvirix.adnavplayer.runtime.NowPlaying
import com.evvirix.adnavplayer.watchdog.KeepAliveService
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration
import java.util.Base64

/**
 * START RUNNER, not a test: starts [DeviceServerStandIn] on 127.0.0.1, points the app at it the way
 * the debug settings panel saves a base URL, launches MainActivity under Robolectric and lets it run
 * for `start.seconds`, printing the app's log, the item playing and the texts on screen when they
 * change, and saving a PNG of the window under target/start/ on each change. With `start.approve=true` it approves the pairing
 * code the device announced, as the operator would. Optional: `start.port` (fixed port, default any
 * free one), `start.config` (a config file to serve instead of stubs/data/config.json), and, each
 * once at a number of seconds: `start.serverAfter` (the stand-in is down until then; from
 * `start.serverDownAfter` on when that is set, as a server that goes away at a step),
 * `start.revokeAfter` (revoke the device), `start.changePackageAfter` (a new package version with the
 * items reversed), `start.restartAfter` (finish MainActivity and launch it again), `start.commandAfter`
 * (queue the remote commands `start.command` names, comma-separated, default package_sync),
 * `start.releaseAfter` (publish a player release, version `start.releaseVersion`, default the
 * installed one + 1), `start.configAfter` (serve `start.config` only from then on). The device's installer is [HostInstallerSession]; activities the app starts
 * and the command acks are printed.
 * `start.manual=true` turns the manual pairing flow on as the settings panel's toggle does;
 * `start.tap=Label@seconds[,Label@seconds...]` taps, in the order given, each text once it is on
 * screen at or after its second, as a user's finger would (a text that starts with Label also counts).
 * `start.touch=X:Y[*N|+MS]@seconds,...` puts a finger at window pixel X,Y (N quick taps, or one press
 * held MS ms), and `start.key=NAME[*N]@seconds,...` presses a key (KeyEvent's name without KEYCODE_)
 * N times, each in the order given at or after its second.
 * `start.package` serves another package file (e.g. stubs/data/package-layout.json, or none with
 * `none`), and
 * `start.changeFeedAfter` has the operator change the feed (snow, −3°, a new headline). WebViews get
 * their pages through [HostWebView]; the window brightness and the media volume are printed as they change.
 * Playback reporting: `start.eventsAfter` (the stand-in refuses playback events until then). Paths are
 * read from the project root. The heartbeats, playback events and screenshots the stand-in receives
 * are printed as they come; screenshots are saved as JPEGs beside the PNGs.
 *
 * `mvn -o test -Dtest=StartPlayer -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=120 -Dstart.approve=true`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [HostInstallerSession::class])
class StartPlayer {

    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "60").toLong()
        val approve = System.getProperty("start.approve", "false").toBoolean()
        val revokeAfter = System.getProperty("start.revokeAfter")?.toLong()
        val changePackageAfter = System.getProperty("start.changePackageAfter")?.toLong()
        val restartAfter = System.getProperty("start.restartAfter")?.toLong()
        val serverAfter = System.getProperty("start.serverAfter")?.toLong()
        val serverDownAfter = System.getProperty("start.serverDownAfter")?.toLong()
        val commandAfter = System.getProperty("start.commandAfter")?.toLong()
        val releaseAfter = System.getProperty("start.releaseAfter")?.toLong()
        val hideAfter = System.getProperty("start.hideAfter")?.toLong()
        var hidden = false
        val server = DeviceServerStandIn(System.getProperty("start.port", "0").toInt())
        val configAfter = System.getProperty("start.configAfter")?.toLong()
        if (configAfter == null) System.getProperty("start.config")?.let { server.setConfig(dataFile(it)) }
        val changeFeedAfter = System.getProperty("start.changeFeedAfter")?.toLong()
        val eventsAfter = System.getProperty("start.eventsAfter")?.toLong()
        when (val pkg = System.getProperty("start.package")) {
            null -> {}
            "none" -> server.clearPackage()
            else -> server.setPackage(dataFile(pkg))
        }
        if (eventsAfter != null) {
            println("STAND-IN refuses playback events until ${eventsAfter}s")
            server.refuseEvents = true
        }
        println("STAND-IN at ${server.baseUrl}")
        if (serverAfter != null && serverDownAfter == null) {
            println("STAND-IN stopped until ${serverAfter}s")
            server.stop()
        }
        ShadowLog.stream = System.out

        // As DebugSettingsPanel's save(): persist the base URL, then apply it in-process.
        val context = RuntimeEnvironment.getApplication()
        DebugFlags.setApiBaseUrl(context, server.baseUrl)
        ApiClient.setBaseUrl(server.baseUrl)
        if (System.getProperty("start.manual", "false").toBoolean()) DebugFlags.setManualFlow(context, true)
        val taps = timed("start.tap")
        val touches = timed("start.touch")
        val keys = timed("start.key")

        HostDecoders.install()
        HostDevice.prepare(context)
        val shots = File("target/start").apply { mkdirs() }
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        val looper = shadowOf(Looper.getMainLooper())
        val startMs = System.currentTimeMillis()
        var lastTexts: List<String>? = null
        var lastPlaying: Any? = null
        var lastSettings = ""
        var shotNo = 0
        val done = mutableSetOf<String>()
        // Runs [action] once, when [afterS] is set and reached.
        fun once(name: String, afterS: Long?, elapsedS: Long, action: () -> Unit) {
            if (afterS != null && elapsedS >= afterS && done.add(name)) action()
        }
        val firstSeenS = mutableMapOf<String, Long>()
        // How many of the stand-in's heartbeats, events and screenshots are printed already.
        val printed = IntArray(3)
        try {
            while (System.currentTimeMillis() - startMs < seconds * 1000) {
                // Main-looper time follows real time, so IO threads and UI timers keep pace.
                looper.idleFor(Duration.ofMillis(STEP_MS))
                Thread.sleep(STEP_MS)
                val elapsedS = (System.currentTimeMillis() - startMs) / 1000

                val playing = NowPlaying.current?.get("content_version_id")
                if (playing != lastPlaying) {
                    lastPlaying = playing
                    println("NOW PLAYING @${elapsedS}s: ${playing ?: "nothing"}")
                }
                val texts = screenTexts(activity.window.decorView)
                if (texts != lastTexts) {
                    lastTexts = texts
                    println("SCREEN @${elapsedS}s: $texts")
                    saveShot(activity, File(shots, "shot-%03d.png".format(++shotNo)))
                }
                taps.firstOrNull()?.let { (label, atS) ->
                    if (elapsedS >= atS && tapText(activity.window.decorView, label)) {
                        println("USER taps \"$label\" @${elapsedS}s")
                        taps.removeFirst()
                    }
                }
                touches.firstOrNull()?.let { (spec, atS) ->
                    if (elapsedS < atS) return@let
                    val (x, y) = spec.split('*', '+')[0].split(':').map { it.trim().toFloat() }
                    val tapCount = spec.substringAfter('*', "1").toInt()
                    touch(activity.window.decorView, x, y, tapCount, spec.substringAfter('+', "0").toLong())
                    println("USER touches $spec @${elapsedS}s")
                    touches.removeFirst()
                }
                keys.firstOrNull()?.let { (spec, atS) ->
                    if (elapsedS < atS) return@let
                    val code = KeyEvent.keyCodeFromString("KEYCODE_" + spec.substringBefore('*').trim())
                    repeat(spec.substringAfter('*', "1").toInt()) { pressKey(activity, code) }
                    println("USER presses $spec @${elapsedS}s")
                    keys.removeFirst()
                }
                HostWebView.load(activity.window.decorView).forEach { println("WEB PAGE $it") }
                val audio = activity.getSystemService(AudioManager::class.java)!!
                val settings = "brightness ${activity.window.attributes.screenBrightness}, " +
                    "volume ${audio.getStreamVolume(AudioManager.STREAM_MUSIC)}/${audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}"
                if (settings != lastSettings) {
                    lastSettings = settings
                    println("WINDOW @${elapsedS}s: $settings")
                }
                if (approve) {
                    // The operator types in the code once it is on screen (or after 10 s, should the
                    // screen show it in another form).
                    val onScreen = texts.joinToString("").replace(" ", "").replace("-", "")
                    server.pendingPairingCodes().lastOrNull()?.let { code ->
                        val seen = firstSeenS.getOrPut(code) { elapsedS }
                        if (code in onScreen || elapsedS - seen >= 10) {
                            println("OPERATOR approves $code (on screen: ${code in onScreen})")
                            server.approve(code)
                        }
                    }
                }
                printReports(server, printed, elapsedS, shots)
                once("events", eventsAfter, elapsedS) {
                    println("STAND-IN accepts playback events again")
                    server.refuseEvents = false
                }
                once("down", serverDownAfter, elapsedS) {
                    println("STAND-IN stopped until ${serverAfter}s")
                    server.stop()
                }
                once("serve", serverAfter, elapsedS) {
                    server.restart()
                    println("STAND-IN started again at ${server.baseUrl}")
                }
                once("revoke", revokeAfter, elapsedS) {
                    println("OPERATOR revokes the device")
                    server.revoke()
                }
                once("change", changePackageAfter, elapsedS) {
                    // A new version with the items in reverse order.
                    val pkg = server.packageJson() ?: return@once
                    val items = pkg.getAsJsonArray("items")
                    val reversed = JsonArray().apply { items.reversed().forEachIndexed { i, item ->
                        add(item.asJsonObject.deepCopy().apply { addProperty("position", i) })
                    } }
                    pkg.add("items", reversed)
                    pkg.addProperty("version_no", pkg["version_no"].asInt + 1)
                    server.setPackage(pkg)
                    println("OPERATOR changes the package: version ${pkg["version_no"]}, items reversed")
                }
                once("config", configAfter, elapsedS) {
                    server.setConfig(dataFile(System.getProperty("start.config")))
                    println("OPERATOR changes the config to ${System.getProperty("start.config")}")
                }
                once("command", commandAfter, elapsedS) {
                    System.getProperty("start.command", DeviceCommandTypes.PACKAGE_SYNC).split(",").forEach {
                        println("OPERATOR queues command $it: ${server.queueCommand(it.trim())}")
                    }
                }
                once("release", releaseAfter, elapsedS) {
                    val version = System.getProperty("start.releaseVersion")?.toInt() ?: (BuildConfig.VERSION_CODE + 1)
                    // Not a real APK: the app checks size and sha256 and hands the file to the installer.
                    server.publishRelease(version, ByteArray(700 * 1024) { (it % 251).toByte() })
                    println("OPERATOR publishes release v$version")
                }
                server.commandAcks.forEach { (id, ack) -> if (done.add(id)) println("COMMAND ACK $id: $ack") }
                shadowOf(context).nextStartedActivity?.let {
                    println("ACTIVITY STARTED: ${it.component?.className ?: it.action} flags=0x${Integer.toHexString(it.flags)}")
                    if (hidden && it.component?.className == MainActivity::class.java.name) {
                        hidden = false
                        controller.resume()
                        println("MainActivity back in front")
                    }
                }
                shadowOf(context).nextStartedService?.let {
                    println("SERVICE STARTED: ${it.component?.className}")
                    if (it.component?.className == KeepAliveService::class.java.name) {
                        Robolectric.buildService(KeepAliveService::class.java, it).create().startCommand(0, 1)
                    }
                }
                once("hide", hideAfter, elapsedS) {
                    println("USER switches to another app: MainActivity paused")
                    controller.pause()
                    hidden = true
                }
                once("feed", changeFeedAfter, elapsedS) {
                    val feeds = server.feedsJson() ?: return@once
                    feeds.getAsJsonObject(FeedParser.WEATHER)?.getAsJsonObject(FeedParser.NOW)?.apply {
                        addProperty(FeedParser.CONDITION, "snow")
                        addProperty(FeedParser.TEMP_C, -3)
                    }
                    feeds.getAsJsonArray(FeedParser.NEWS)?.add(JsonObject().apply { addProperty(FeedParser.TITLE, "Snow is coming") })
                    server.setFeeds(feeds)
                    println("OPERATOR changes the feed: snow, -3, headline \"Snow is coming\"")
                }
                once("restart", restartAfter, elapsedS) {
                    println("RESTART of the app")
                    controller.pause().stop().destroy()
                    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                    activity = controller.get()
                }
            }
        } finally {
            println("REQUESTS: ${server.requests.groupingBy { it }.eachCount()}")
            println("ACKS: ${server.acks.size}, HEARTBEATS: ${server.heartbeats.size}")
            println("EVENTS: ${server.events.size}, SCREENSHOTS: ${server.screenshots.size}")
            server.stop()
        }
    }

    /** A switch's `what@seconds` entries, in the order given. */
    private fun timed(name: String) = ArrayDeque(System.getProperty(name).orEmpty().split(',').filter { '@' in it }
        .map { it.substringBeforeLast('@').trim() to it.substringAfterLast('@').trim().toLong() })

    /** Prints what the stand-in received since the last call; screenshots also go to [dir] as JPEGs. */
    private fun printReports(server: DeviceServerStandIn, printed: IntArray, elapsedS: Long, dir: File) {
        server.heartbeats.drop(printed[0]).forEach { hb ->
            val diag = hb.getAsJsonObject("diagnostics")
            println("HEARTBEAT @${elapsedS}s: mode=${hb["mode"]?.asString} playing=${hb["current_content_version_id"]}" +
                " cpu=${hb["cpu_pct"]} mem=${hb["mem_pct"]} disk=${hb["disk_pct"]} package=${diag?.get("version_no")}" +
                " connectivity=${diag?.get("connectivity")} network=${diag?.get("network_type")}")
            printed[0]++
        }
        server.events.drop(printed[1]).forEach { e ->
            println("EVENT @${elapsedS}s: ${e["content_version_id"].asString} (${e["playlist_item_id"]}, booking ${e["booking_id"]}, screen ${e["screen_id"]})" +
                " ${e["outcome"].asString} ${e["actual_duration_ms"]} ms, ${e["started_at"].asString} .. ${e["ended_at"]}" +
                (e["error_reason"]?.let { " reason $it" } ?: ""))
            printed[1]++
        }
        server.screenshots.drop(printed[2]).forEach { shot ->
            val file = File(dir, "screenshot-%03d.jpg".format(++printed[2]))
            file.writeBytes(Base64.getDecoder().decode(shot["image_base64"].asString))
            println("SCREENSHOT @${elapsedS}s: ${shot["kind"].asString} booking ${shot["booking_id"]} ${shot["content_version_id"]}" +
                " ${shot["width"]}x${shot["height"]} at ${shot["captured_at"].asString}, ${file.length() / 1024} KB -> ${file.absolutePath}")
        }
    }

    private fun saveShot(activity: MainActivity, file: File) {
        val decor = activity.window.decorView
        if (decor.width == 0 || decor.height == 0) return
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bmp, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SHOT ${file.absolutePath}")
    }

    private companion object {
        const val STEP_MS = 100L
    }
}

/** [path] as the README gives it: read from the project root (Maven runs the runner in app/). */
private fun dataFile(path: String): File = File(path).takeIf { it.isAbsolute }
    ?: File(DeviceServerStandIn.defaultDataDir().canonicalFile.parentFile.parentFile, path)

/** The texts on the Compose screen in [decor], in semantics order; the flow tests read them too. */
fun screenTexts(decor: View): List<String> {
    val root = findComposeRoot(decor) ?: return emptyList()
    // Lays out what was composed since the last frame, as the next frame would.
    root.measureAndLayoutForTest()
    val out = mutableListOf<String>()
    texts(root.semanticsOwner.unmergedRootSemanticsNode, out)
    return out
}

/** Taps the middle of the text [label] on screen (else of one that starts with it); false when none shows. */
fun tapText(decor: View, label: String): Boolean {
    val root = findComposeRoot(decor) ?: return false
    // Pending changes are laid out first, so that the node has its place on screen.
    root.measureAndLayoutForTest()
    val nodes = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { nodes += n; n.children.forEach(::walk) }
    walk(root.semanticsOwner.unmergedRootSemanticsNode)
    fun textOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    val node = nodes.firstOrNull { label in textOf(it) }
        ?: nodes.firstOrNull { n -> textOf(n).any { it.startsWith(label) } } ?: return false
    val at = node.boundsInWindow.center
    tap(decor, at.x, at.y)
    return true
}

/** A finger's tap at ([x], [y]) in the window. */
fun tap(decor: View, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 50).forEach { (action, at) ->
        val event = MotionEvent.obtain(t, at, action, x, y, 0)
        decor.dispatchTouchEvent(event)
        event.recycle()
    }
}

/** A finger at ([x], [y]): [taps] quick taps, or one press held [holdMs]; the main looper runs meanwhile. */
fun touch(decor: View, x: Float, y: Float, taps: Int = 1, holdMs: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    if (holdMs <= 0) return repeat(taps) { tap(decor, x, y); looper.idleFor(Duration.ofMillis(150)) }
    val t = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        // Compose times the press with real-time delays that resume on the main looper: run both.
        if (action == MotionEvent.ACTION_UP) repeat((holdMs / 20).toInt()) { Thread.sleep(20); looper.idleFor(Duration.ofMillis(20)) }
        val event = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0)
        decor.dispatchTouchEvent(event)
        event.recycle()
    }
    looper.idle()
}

/** One press of the key [code] (down, then up), as a remote sends it. */
fun pressKey(activity: Activity, code: Int) {
    for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
        val t = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(t, t, action, code, 0))
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

private fun findComposeRoot(v: View): ViewRootForTest? {
    if (v is ViewRootForTest) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) findComposeRoot(v.getChildAt(i))?.let { return it }
    return null
}

private fun texts(node: SemanticsNode, out: MutableList<String>) {
    node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
    node.children.forEach { texts(it, out) }
}
