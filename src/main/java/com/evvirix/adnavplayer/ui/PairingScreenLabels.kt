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

object ComposableSingletonsPairingScreenKt {
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text("Continue to Config")
    }

    
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text("Refresh token")
    }

    
    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text("Clear session / Start over")
    }

    
    internal val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text("Fetch Package")
    }

    
    /**
     * Repeats the text of lambda-1 but is a separate instance, so changing one label leaves the
     * other unchanged.
     */
    internal val `lambda-5`: @Composable RowScope.() -> Unit = {
        Text("Continue to Config")
    }

    
    internal val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text("Resolve Assets")
    }

    
    internal val `lambda-7`: @Composable RowScope.() -> Unit = {
        Text("Download Assets")
    }

    
    internal val `lambda-8`: @Composable RowScope.() -> Unit = {
        Text("Play Downloaded Assets")
    }

    
    internal val `lambda-9`: @Composable RowScope.() -> Unit = {
        Text("Apply Package")
    }

    
    internal val `lambda-10`: @Composable RowScope.() -> Unit = {
        Text("Play Applied Package")
    }

    
    /**
     * The label marks this action as a test; the lambda itself only renders text and triggers
     * nothing.
     */
    internal val `lambda-11`: @Composable RowScope.() -> Unit = {
        Text("Drop current pkg (test)")
    }
}
