/*
 * Defines fixed RowScope button labels as composable lambdas; each object val is initialized once
 * and passed unchanged into button content slots, so recomposition never rebuilds them.
 */
@file:Suppress("unused")

package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsPlaybackScreenKt {
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text("Upload Events")
    }

    
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text("Send Heartbeat")
    }

    
    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text("Fetch Commands")
    }

    
    internal val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text("Check Package")
    }

    
    internal val `lambda-5`: @Composable RowScope.() -> Unit = {
        Text("Check for update")
    }

    
    internal val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text("Diagnostics")
    }

    
    internal val `lambda-7`: @Composable RowScope.() -> Unit = {
        Text("Flood queue (test)")
    }

    
    /**
     * Has the same text as the Back label in the diagnostics object but is a separate value, so
     * editing one does not affect the other.
     */
    internal val `lambda-8`: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
}
