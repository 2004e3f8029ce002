/*
 * Provides two button-content lambdas, each with a RowScope receiver to match Material3 button
 * slots and each showing one fixed label that is built once and shared.
 */
@file:Suppress("unused")

package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDiagnosticsScreenKt {
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text("API settings (Base URL / test / restart)")
    }
}
