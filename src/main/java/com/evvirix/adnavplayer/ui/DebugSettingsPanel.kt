package com.evvirix.adnavplayer.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.storage.SharedPrefsTokenStorage
import com.evvirix.adnavplayer.debug.DebugFlags
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The developer panel — an editor for the backend base URL plus debug flags and session reset.
 *
 * Shows the URL actually in effect ([ApiClient.currentBaseUrl]) and warns that an already-paired session
 * must be reset (Clear session + Restart) so it registers against the new server.
 */
@Composable
fun DebugSettingsPanel(onClose: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The draft is seeded once from the stored URL and may differ from the active one until saved.
    var draft by remember { mutableStateOf(DebugFlags.apiBaseUrl(context)) }
    var message by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF0B0B0B))
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Debug · API settings", style = MaterialTheme.typography.titleLarge, color = Color.White)
            Button(onClick = onClose, content = DebugSettingsPanelLabels.close)
        }
        // The URL actually in effect.
        Text(
            "Active base URL: ${ApiClient.currentBaseUrl()}",
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF80D8FF),
            modifier = Modifier.padding(top = 12.dp),
        )

        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            label = { Text("Backend base URL") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        )

        // One-tap presets — a hosted server plus the usual local fallbacks.
        Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
            QUICK_PICKS.forEach { pick ->
                Button(onClick = { draft = pick }, modifier = Modifier.padding(end = 8.dp)) {
                    Text(pick.removePrefix("http://").removeSuffix("/"))
                }
            }
        }

        // Login/pairing flow for the NEXT pairing; takes effect after a restart.
        var manualFlow by remember { mutableStateOf(DebugFlags.isManualFlowEnabled(context)) }
        // Each tap flips the value and persists it at once; the running session keeps its old mode
        // until restart.
        Button(
            onClick = {
                manualFlow = !manualFlow
                DebugFlags.setManualFlow(context, manualFlow)
            },
            modifier = Modifier.padding(top = 12.dp),
        ) {
            Text("Flow: ${if (manualFlow) "MANUAL (debug)" else "AUTO (runtime)"} — restart to apply")
        }

        // Rendering surface for the NEXT pairing: TextureView vs SurfaceView.
        var surfaceView by remember { mutableStateOf(DebugFlags.useSurfaceView(context)) }
        Button(
            onClick = {
                surfaceView = !surfaceView
                DebugFlags.setSurfaceView(context, surfaceView)
            },
            modifier = Modifier.padding(top = 8.dp),
        ) {
            Text("Surface: ${if (surfaceView) "SurfaceView (A/B)" else "TextureView"} — restart to apply")
        }

        Row(modifier = Modifier.padding(top = 12.dp), verticalAlignment = Alignment.Top) {
            // This probes the unsaved draft, so a URL can be checked before it is persisted or
            // applied.
            Button(
                onClick = { testConnection(scope, draft) { message = it } },
                modifier = Modifier.padding(end = 8.dp),
                content = DebugSettingsPanelLabels.testConnection,
            )
            // Persist + apply in-process, then show the normalized URL in the field.
            Button(onClick = { save(context, draft, { draft = it }) { message = it } }) {
                Text("Save + apply")
            }
        }
        Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
            // Reset the paired session so the NEXT pairing registers fresh against the (new) server.
            Button(
                onClick = { clearSession(scope, context) { message = it } },
                modifier = Modifier.padding(end = 8.dp),
                content = DebugSettingsPanelLabels.clearSession,
            )
            // Nothing happens when the context is not an Activity.
            Button(onClick = { restart(context) }, content = DebugSettingsPanelLabels.restartRuntime)
        }

        // Each action replaces the previous message; null shows nothing.
        message?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Color.White, modifier = Modifier.padding(top = 16.dp)) }
    }
}

/** Quick-pick presets: a hosted server, then local fallbacks. */
private val QUICK_PICKS = listOf(
    "https://device-api.example/",
    "http://10.0.2.2:82/",
    "http://192.168.0.106:82/",
    "http://192.168.0.164:82/",
)

/** Probe `<url>api/v1/health`; the text shows the actual HTTP code so a blocked port (e.g. 403) is diagnosable. */
private fun testConnection(scope: CoroutineScope, url: String, report: (String) -> Unit) {
    val normalized = ApiClient.normalizeBaseUrl(url)
    // An unparseable URL never starts a request.
    if (normalized == null) {
        report("Invalid URL")
        return
    }
    // The progress text is shown at once; the final result replaces it when the probe ends.
    report("Testing $normalized …")
    scope.launch {
        // The blocking call runs on the IO dispatcher. The result is handed back on the scope's
        // dispatcher, so `report` writes Compose state off the IO thread.
        val result = withContext(Dispatchers.IO) {
            try {
                // A fresh client with 5 s connect and read timeouts bounds how long an unreachable
                // host keeps the panel in "Testing …".
                val client = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()
                // Any HTTP status counts as reachable, because only a transport failure reaches
                // the catch; a 403 or 404 still proves the port answered. `use` closes the
                // response so the connection is released.
                client.newCall(Request.Builder().url("${normalized}api/v1/health").build()).execute().use {
                    "Reachable ✓ — HTTP ${it.code} at ${normalized}api/v1/health"
                }
            } catch (e: Exception) {
                "FAILED ✗ — ${e.message ?: e.javaClass.simpleName}"
            }
        }
        report(result)
    }
}

/** Persist [url] to DebugFlags, apply it in-process, and reflect the normalized value back through [apply]. */
private fun save(context: Context, url: String, apply: (String) -> Unit, report: (String) -> Unit) {
    val normalized = ApiClient.normalizeBaseUrl(url)
    if (normalized == null) {
        report("Invalid URL — not saved")
        return
    }
    // The URL is persisted first so it survives a restart, then applied in-process for calls made
    // from now on. The field is then rewritten with the normalized form so it shows exactly what
    // was stored.
    DebugFlags.setApiBaseUrl(context, normalized)
    ApiClient.setBaseUrl(normalized)
    apply(normalized)
    report("Saved + applied: $normalized\nUse “Restart runtime” for a clean re-pair.")
}

/** Forget the paired identity/session so the next pairing registers from scratch against the current server. */
private fun clearSession(scope: CoroutineScope, context: Context, report: (String) -> Unit) {
    scope.launch {
        withContext(Dispatchers.IO) {
            try {
                SharedPrefsTokenStorage(context).clear()
            } catch (e: Exception) {
            }
        }
        // This runs only after the IO block has returned, so the message follows the clear
        // attempt.
        report("Session cleared — Restart runtime to re-pair against the new server.")
    }
}

/** Recreate the hosting Activity, if the context is one. */
private fun restart(context: Context) {
    (context as? Activity)?.recreate()
}

/** Root wrapper that hosts [content]. */
@Composable
fun DebugRoot(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier) { content() }
}
