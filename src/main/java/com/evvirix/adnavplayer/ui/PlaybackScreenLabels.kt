/*
 * Defines fixed RowScope button labels as composable lambdas; each object val is initialized once
 * and passed unchanged into button content slots, so recomposition never rebuilds them.
 */

package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PlaybackScreenLabels {
    internal val uploadEvents: @Composable RowScope.() -> Unit = {
        Text("Upload Events")
    }

    
    internal val sendHeartbeat: @Composable RowScope.() -> Unit = {
        Text("Send Heartbeat")
    }

    
    internal val fetchCommands: @Composable RowScope.() -> Unit = {
        Text("Fetch Commands")
    }

    
    internal val checkPackage: @Composable RowScope.() -> Unit = {
        Text("Check Package")
    }

    
    internal val checkForUpdate: @Composable RowScope.() -> Unit = {
        Text("Check for update")
    }

    
    internal val diagnostics: @Composable RowScope.() -> Unit = {
        Text("Diagnostics")
    }

    
    internal val floodQueue: @Composable RowScope.() -> Unit = {
        Text("Flood queue (test)")
    }

    
    internal val back: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
}
