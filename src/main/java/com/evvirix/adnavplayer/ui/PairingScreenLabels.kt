/*
 * Supplies fixed button labels as RowScope composable lambdas that match the content slot of
 * Material3 buttons; as stateless object vals, each is created once and reused on every
 * recomposition.
 */
@file:Suppress("unused")

package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds only vals and no state, so any composable can read a label without setup. Each label is a
 * hard-coded English literal rather than a string resource, so its text is the same in every
 * locale.
 */
object PairingScreenLabels {
    /**
     * Typed as a RowScope lambda so it can be passed straight as the content argument of a
     * Material3 Button, whose content slot has this receiver.
     */
    internal val continueToConfig: @Composable RowScope.() -> Unit = {
        Text("Continue to Config")
    }

    
    internal val refreshToken: @Composable RowScope.() -> Unit = {
        Text("Refresh token")
    }

    
    internal val clearSessionStartOver: @Composable RowScope.() -> Unit = {
        Text("Clear session / Start over")
    }

    
    internal val fetchPackage: @Composable RowScope.() -> Unit = {
        Text("Fetch Package")
    }

    
    /**
     * Shows the same text as continueToConfig, but through a separate lambda instance under its
     * own name.
     */
    internal val continueToConfigAgain: @Composable RowScope.() -> Unit = {
        Text("Continue to Config")
    }

    
    internal val resolveAssets: @Composable RowScope.() -> Unit = {
        Text("Resolve Assets")
    }

    
    internal val downloadAssets: @Composable RowScope.() -> Unit = {
        Text("Download Assets")
    }

    
    internal val playDownloadedAssets: @Composable RowScope.() -> Unit = {
        Text("Play Downloaded Assets")
    }

    
    internal val applyPackage: @Composable RowScope.() -> Unit = {
        Text("Apply Package")
    }

    
    internal val playAppliedPackage: @Composable RowScope.() -> Unit = {
        Text("Play Applied Package")
    }

    
    /**
     * The label text itself marks this action as a test action.
     */
    internal val dropCurrentPackage: @Composable RowScope.() -> Unit = {
        Text("Drop current pkg (test)")
    }
}
