package com.evvirix.adnavplayer.stubs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evvirix.adnavplayer.MainActivity
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.debug.DebugFlags
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * START RUNNER, not a test: starts [DeviceServerStandIn] on 127.0.0.1, points the app at it the way
 * the debug settings panel saves a base URL, launches MainActivity under Robolectric and lets it run
 * for `start.seconds`, printing the app's log, the texts on screen when they change, and saving a PNG
 * of the window under target/start/ on each change. With `start.approve=true` it approves the pairing
 * code the device announced, as the operator would. Optional: `start.port` (fixed port, default any
 * free one), `start.revokeAfter` (seconds, revoke the device once).
 *
 * `mvn -o test -Dtest=StartPlayer -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=120 -Dstart.approve=true`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class StartPlayer {

    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "60").toLong()
        val approve = System.getProperty("start.approve", "false").toBoolean()
        val revokeAfter = System.getProperty("start.revokeAfter")?.toLong()
        val server = DeviceServerStandIn(System.getProperty("start.port", "0").toInt())
        println("STAND-IN at ${server.baseUrl}")
        ShadowLog.stream = System.out

        // As DebugSettingsPanel's save(): persist the base URL, then apply it in-process.
        val context = RuntimeEnvironment.getApplication()
        DebugFlags.setApiBaseUrl(context, server.baseUrl)
        ApiClient.setBaseUrl(server.baseUrl)

        // Frames come as the clock advances, or the spinners' endless animations hold the looper.
        ShadowChoreographer.setPaused(true)
        HostDecoders.install()
        HostNetwork.connect(context)
        val shots = File("target/start").apply { mkdirs() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val startMs = System.currentTimeMillis()
        var lastTexts: List<String>? = null
        var shotNo = 0
        var revoked = false
        val firstSeenS = mutableMapOf<String, Long>()
        try {
            while (System.currentTimeMillis() - startMs < seconds * 1000) {
                // Main-looper time follows real time, so IO threads and UI timers keep pace.
                looper.idleFor(Duration.ofMillis(STEP_MS))
                Thread.sleep(STEP_MS)
                val elapsedS = (System.currentTimeMillis() - startMs) / 1000

                val texts = screenTexts(activity.window.decorView)
                if (texts != lastTexts) {
                    lastTexts = texts
                    println("SCREEN @${elapsedS}s: $texts")
                    saveShot(activity, File(shots, "shot-%03d.png".format(++shotNo)))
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
                if (revokeAfter != null && !revoked && elapsedS >= revokeAfter) {
                    revoked = true
                    println("OPERATOR revokes the device")
                    server.revoke()
                }
            }
        } finally {
            println("REQUESTS: ${server.requests.groupingBy { it }.eachCount()}")
            server.stop()
        }
    }

    private fun screenTexts(decor: View): List<String> {
        val root = findComposeRoot(decor) ?: return emptyList()
        val out = mutableListOf<String>()
        texts(root.semanticsOwner.unmergedRootSemanticsNode, out)
        return out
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
