/*
 * Shows a full-screen placeholder, the logo centred above a message on the neutral background,
 * with a default message and an optional caller modifier.
 */
package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evvirix.adnavplayer.ui.theme.evvirixNeutral
import com.evvirix.adnavplayer.ui.theme.evvirixOnDark

@Composable
fun FallbackScreen(message: String = "Waiting for content", modifier: Modifier = Modifier) {
    // Background comes before padding in the chain, so the neutral colour also fills the 24dp
    // margin; the caller's modifier is applied first.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(evvirixNeutral)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The bottom padding leaves a 24dp gap between the logo and the message.
        EvvirixLogo(modifier = Modifier.padding(bottom = 24.dp), widthDp = 200)
        // TextAlign.Center centres each wrapped line, which the Column's horizontal alignment
        // alone does not do.
        Text(
            text = message,
            color = evvirixOnDark,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
