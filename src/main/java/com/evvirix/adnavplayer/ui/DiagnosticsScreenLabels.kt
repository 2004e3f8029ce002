/*
 * Provides two button-content lambdas, each with a RowScope receiver to match Material3 button
 * slots and each showing one fixed label that is built once and shared.
 */

package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object DiagnosticsScreenLabels {
    internal val back: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    
    internal val apiSettings: @Composable RowScope.() -> Unit = {
        Text("API settings (Base URL / test / restart)")
    }
}
