/*
 * Shows a full-screen waiting view with the logo, a spinner and a centred message on the neutral
 * background.
 */
package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evvirix.adnavplayer.ui.theme.evvirixNeutral
import com.evvirix.adnavplayer.ui.theme.evvirixOnDark
import com.evvirix.adnavplayer.ui.theme.evvirixPrimary

@Composable
fun PreparingScreen(
    message: String,
    debugPhase: String? = null,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here: fillMaxSize comes before background so the colour covers the
    // whole screen, and padding comes after it so the 24dp margin is also coloured.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(evvirixNeutral)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EvvirixLogo(Modifier.padding(bottom = 32.dp))
        // With no progress value given, the indicator is indeterminate and keeps spinning until
        // this screen leaves composition.
        CircularProgressIndicator(color = evvirixPrimary)
        // Centred alignment keeps long messages that wrap onto several lines lined up under the
        // spinner.
        Text(
            text = message,
            modifier = Modifier.padding(top = 24.dp),
            color = evvirixOnDark,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
