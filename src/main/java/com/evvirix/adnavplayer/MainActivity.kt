package com.evvirix.adnavplayer

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.debug.DebugFlags
import com.evvirix.adnavplayer.runtime.AppVisibility
import com.evvirix.adnavplayer.runtime.AssetLock
import com.evvirix.adnavplayer.technician.TechnicianMode
import com.evvirix.adnavplayer.technician.TripleKeyDetector
import com.evvirix.adnavplayer.ui.AutostartCornerNotice
import com.evvirix.adnavplayer.ui.DebugRoot
import com.evvirix.adnavplayer.ui.PairingScreen
import com.evvirix.adnavplayer.ui.RuntimeHost
import com.evvirix.adnavplayer.update.AppUpdater
import com.evvirix.adnavplayer.watchdog.AutostartSetup
import com.evvirix.adnavplayer.watchdog.CrashRecovery
import com.evvirix.adnavplayer.watchdog.KeepAliveService

/**
 * The player's only activity (launcher and HOME). Installs crash recovery, applies the saved base
 * URL before any call, starts the keep-alive watchdog, then hosts the runtime flow full screen and
 * reports its visibility to the watchdog.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A crash from here on is logged and the player restarted.
        CrashRecovery.install(this)
        // The settings panel saves the URL and says "restart to apply": it is applied here.
        ApiClient.setBaseUrl(DebugFlags.apiBaseUrl(this))
        // A self-update waits while package assets download.
        AppUpdater.get(this).assetsBusy = { AssetLock.busy }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepAliveService.start(this)
        // The settings panel's Flow MANUAL/AUTO toggle, applied at start like the URL.
        val manualFlow = DebugFlags.isManualFlowEnabled(this)
        setContent {
            MaterialTheme {
                DebugRoot(Modifier.fillMaxSize()) {
                    Box(Modifier.fillMaxSize()) {
                        if (manualFlow) PairingScreen(modifier = Modifier.fillMaxSize())
                        else RuntimeHost(modifier = Modifier.fillMaxSize())
                        // What onResume's autostart check found, in the bottom-left corner.
                        AutostartCornerNotice(Modifier.align(Alignment.BottomStart))
                    }
                }
            }
        }
    }

    /** Three presses of the remote's OK key open technician mode; every key still goes on to the screen. */
    private val tripleKey = TripleKeyDetector()

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            val now = SystemClock.elapsedRealtime()
            val ok = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER
            if (tripleKey.onKeyDown(now, ok) && TechnicianMode.open(now)) Log.i("TechnicianWindow", "opened by the key")
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()
        AppVisibility.onResumed()
        AutostartSetup.onResume(this)
    }

    override fun onPause() {
        AppVisibility.onPaused()
        super.onPause()
    }
}
