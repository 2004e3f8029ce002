package com.evvirix.adnavplayer

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.debug.DebugFlags
import com.evvirix.adnavplayer.runtime.AppVisibility
import com.evvirix.adnavplayer.runtime.AssetLock
import com.evvirix.adnavplayer.ui.RuntimeHost
import com.evvirix.adnavplayer.update.AppUpdater
import com.evvirix.adnavplayer.watchdog.AutostartSetup

/**
 * The player's only activity (launcher and HOME). Applies the saved base URL before any call,
 * then hosts the runtime flow full screen and reports its visibility to the watchdog.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The settings panel saves the URL and says "restart to apply": it is applied here.
        ApiClient.setBaseUrl(DebugFlags.apiBaseUrl(this))
        // A self-update waits while package assets download.
        AppUpdater.get(this).assetsBusy = { AssetLock.busy }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            MaterialTheme {
                RuntimeHost(modifier = Modifier.fillMaxSize())
            }
        }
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
