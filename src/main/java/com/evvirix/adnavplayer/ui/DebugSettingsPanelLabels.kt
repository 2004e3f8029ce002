/*
 * Holds fixed labels as composable lambdas that each emit one Text and capture nothing, so each is
 * built once when the object initializes and is reused across recompositions.
 */
@file:Suppress("unused")

package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object DebugSettingsPanelLabels {
    internal val close: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    
    /**
     * Has no RowScope receiver, so it suits plain () -> Unit slots like a field label, not button
     * content.
     */
    internal val apiBaseUrl: @Composable () -> Unit = {
        Text("API Base URL (e.g. http://192.168.0.106:82/)")
    }

    
    internal val testConnection: @Composable RowScope.() -> Unit = {
        Text("Test connection")
    }

    
    internal val save: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    
    internal val clearSession: @Composable RowScope.() -> Unit = {
        Text("Clear session")
    }

    
    internal val restartRuntime: @Composable RowScope.() -> Unit = {
        Text("Restart runtime")
    }
}
