/*
 * Shows a scrollable, read-only text report of the device's session, applied package, playback
 * event queue and runtime state. DiagnosticsScreen draws the header, flow toggle and API URL at
 * once, then starts collectDiagnostics on Dispatchers.IO and shows "Loading…" until a
 * DiagnosticsSnapshot arrives. collectDiagnostics reads stored session and package data, checks
 * each asset file on disk, maps the persisted playlist items, and counts Room events and queue
 * gaps. Those loads, file checks and counts are wrapped so that a failure becomes null, false or
 * -1, which the screen prints as "—", "MISSING/empty" or "unavailable". The runtime strings come
 * from the caller and are not part of the snapshot.
 */
package com.evvirix.adnavplayer.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evvirix.adnavplayer.BuildConfig
import com.evvirix.adnavplayer.data.ApiClient
import com.evvirix.adnavplayer.data.QueueGapStore
import com.evvirix.adnavplayer.data.appliedpackage.AppliedPackageStorage
import com.evvirix.adnavplayer.data.db.AdNavDatabase
import com.evvirix.adnavplayer.data.storage.SharedPrefsTokenStorage
import com.evvirix.adnavplayer.debug.DebugFlags
import com.evvirix.adnavplayer.playback.WidgetOverlayModel
import com.evvirix.adnavplayer.ui.theme.evvirixPrimary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-device diagnostics as plain text: session, applied package, playback
 * event queue and runtime status.
 *
 * All file checks and Room counts run on Dispatchers.IO off the composition
 * thread, so the screen opens instantly and then fills in.
 */
@Composable
fun DiagnosticsScreen(
    heartbeatStatus: String?,
    uploadStatus: String?,
    commandsStatus: String?,
    onBack: () -> Unit,
    currentWidgetLabel: String? = null,
    activePackageLabel: String? = null,
    packageCheckStatus: String? = null,
    scheduleStatus: String? = null,
    updateStatus: String? = null,
    debugMode: Boolean = true,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // This flag is remembered across recompositions. While it is true, the function returns before
    // the snapshot state below is created, so closing the panel re-creates that state and runs the
    // collection again, which picks up any changed settings.
    var showDebug by remember { mutableStateOf(false) }
    if (showDebug) {
        DebugSettingsPanel(onClose = { showDebug = false }, modifier = modifier)
        return
    }
    // The snapshot stays null until the background collection finishes. The layout below reads it
    // through snap.
    val snapshot = remember { mutableStateOf<DiagnosticsSnapshot?>(null) }
    // The Unit key runs this only once per entry into composition. withContext moves the prefs,
    // file and Room reads onto IO, and the state assignment triggers the recomposition that
    // replaces "Loading…".
    LaunchedEffect(Unit) {
        snapshot.value = withContext(Dispatchers.IO) { collectDiagnostics(context) }
    }
    val snap = snapshot.value

    // The column scrolls because its length grows with the number of assets and items in the
    // applied package.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF101010))
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                EvvirixLogo(modifier = Modifier.padding(end = 12.dp), widthDp = 120)
                Text(
                    "Diagnostics",
                    color = evvirixPrimary,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            Button(onClick = onBack, content = DiagnosticsScreenLabels.back)
        }
        // Manual-vs-Auto flow diagnostic toggle, persisted via DebugFlags.
        val manualFlow = remember { mutableStateOf(DebugFlags.isManualFlowEnabled(context)) }
        // Keyed on context, so the same lambda is reused between recompositions. It flips the
        // in-memory state first, which updates the label, and then persists the new value. The
        // button only writes the flag.
        val onFlowClick: () -> Unit = remember(context) {
            {
                manualFlow.value = !manualFlow.value
                DebugFlags.setManualFlow(context, manualFlow.value)
            }
        }
        Button(onClick = onFlowClick, modifier = Modifier.padding(top = 8.dp)) {
            Text(
                "Flow: " + (if (manualFlow.value) "MANUAL (debug)" else "AUTO (runtime)") +
                    " — restart to apply"
            )
        }
        section("API")
        // This is read during composition, not from the snapshot, so it appears before the
        // background collection completes.
        line("base URL: " + ApiClient.currentBaseUrl())
        // opens the debug settings panel
        Button(onClick = { showDebug = true }, modifier = Modifier.padding(top = 8.dp), content = DiagnosticsScreenLabels.apiSettings)

        // Everything below needs the snapshot, so only the header, toggle and API rows show until
        // it is set.
        if (snap == null) {
            line("Loading…")
        } else {
            section("App")
            line("app version: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            line("self-update: " + (updateStatus ?: "—"))
            line("debug mode: " + "${debugMode}")
            section("Session")
            line("session exists: " + "${snap.hasSession}")
            line("tenant_id: " + (snap.tenantId ?: "—"))
            line("screen_id: " + (snap.screenId ?: "—"))
            // The stored expires_in value is printed as is. It is not a remaining-time countdown.
            line("token expiry: " + (snap.expiresInSeconds?.let { "${it} s (expires_in)" } ?: "—"))
            section("Applied package")
            line("applied package exists: " + "${snap.hasApplied}")
            line("publication_id: " + (snap.publicationId ?: "—"))
            line("version_no: " + (snap.versionNo?.toString() ?: "—"))
            line("package_hash: " + (snap.packageHash ?: "—"))
            line("assets count: " + "${snap.assetCount}")
            // The list is empty both when there is no applied package and when the package has
            // zero assets, and both cases print the same dash.
            if (snap.assetChecks.isEmpty()) {
                line("assets: —")
            } else {
                snap.assetChecks.forEach { check ->
                    val ok = if (check.okOnDisk) "OK (exists, >0)" else "MISSING/empty"
                    line(
                        "  [${check.playlistIndex}] " + check.contentVersionId.takeLast(8) +
                            " · " + ok + " · виджет: " + check.widgetLabel
                    )
                }
            }
            val itemChecks = snap.itemChecks
            // null and empty mean different things here. null means the stored package has no
            // items field. An empty list prints "items (order of play): 0" with no rows.
            if (itemChecks == null) {
                line("items: — (legacy blob without items → per-asset order)")
            } else {
                line("items (order of play): " + "${itemChecks.size}")
                itemChecks.forEach { item ->
                    val kind = item.itemType ?: "ad"
                    // Integer division truncates, so 90500 ms is shown as "90s".
                    val at = item.startOffsetMs?.let { "${it / 1000}s" } ?: "—"
                    val pli = item.playlistItemId?.takeLast(8) ?: "—"
                    val bk = item.bookingId?.takeLast(8) ?: "—"
                    line(
                        "  #" + item.position + " " + kind + " @" + at +
                            " · item " + pli + " · booking " + bk +
                            " · cv " + item.contentVersionId.takeLast(8) +
                            " · виджет: " + item.widgetLabel
                    )
                }
            }
            // The previous package is shown only when its publication id is present.
            line(
                "previous package (rollback): " +
                    if (snap.previousPublicationId != null) "${snap.previousPublicationId} v${snap.previousVersionNo}" else "—"
            )
            section("Playback events queue")
            // countText turns the -1 that marks a failed query into "unavailable".
            line("Room total: " + snap.dbTotal.countText())
            line("pending: " + snap.dbPending.countText() + " (cap 1000)")
            line("uploaded: " + snap.dbUploaded.countText())
            line("queue gaps: " + "${snap.gapCount} · dropped: ${snap.gapDropped}")
            // A value of 0 covers both "no gaps recorded" and "stats unreadable" (see the fallback
            // in collectDiagnostics). Otherwise the raw millisecond value is printed.
            line(
                "last gap at: " +
                    if (snap.lastGapAtMs > 0) snap.lastGapAtMs.toString() else "—"
            )
            section("Runtime")
            // These come straight from the caller's parameters, so they change whenever the caller
            // recomposes this screen with new strings, without another background collection.
            line("last heartbeat: " + (heartbeatStatus ?: "—"))
            line("last event upload: " + (uploadStatus ?: "—"))
            line("last commands: " + (commandsStatus ?: "—"))
            line("виджет (текущий элемент): " + (currentWidgetLabel ?: "—"))
            line("active package (on screen): " + (activePackageLabel ?: "—"))
            line("last package check: " + (packageCheckStatus ?: "—"))
            line("schedule: " + (scheduleStatus ?: "—"))
        }
    }
}

/**
 * Builds the snapshot from blocking storage and database reads, so it is meant to run off the main
 * thread, as DiagnosticsScreen does. Each source is read on its own, so one failing store does not
 * blank the rest of the report.
 */
private suspend fun collectDiagnostics(context: Context): DiagnosticsSnapshot {
    val tokenStorage = SharedPrefsTokenStorage(context)
    // A session that throws while loading is reported the same way as a missing session:
    // hasSession false, ids shown as "—".
    val session = try {
        tokenStorage.load()
    } catch (_: Exception) {
        null
    }

    val appliedStorage = AppliedPackageStorage(context)
    val applied = try { appliedStorage.load() } catch (_: Exception) { null }
    // Rollback target, shown as the previous package.
    val previous = try { appliedStorage.loadPrevious() } catch (_: Exception) { null }
    // Each asset is checked against its localPath on disk. No applied package gives an empty list
    // rather than null.
    val assetChecks = applied?.assets?.map { asset ->
        val file = File(asset.localPath)
        // exists() and length() can throw, for example a SecurityException. That case counts as
        // not OK instead of aborting the collection.
        val okOnDisk = try {
            file.exists() && file.length() > 0L
        } catch (_: Exception) {
            false
        }
        AssetCheck(
            contentVersionId = asset.contentVersionId,
            localPath = asset.localPath,
            playlistIndex = asset.playlistIndex,
            okOnDisk = okOnDisk,
            widgetLabel = WidgetOverlayModel.label(WidgetOverlayModel.fromApplied(asset.widget))
        )
    } ?: emptyList()

    // null ⇒ blob without items (legacy → per-asset order), non-null ⇒ the
    // persisted items (empty list = explicitly empty package).
    val itemChecks: List<ItemCheck>? = applied?.items?.map { item ->
        ItemCheck(
            position = item.position,
            contentVersionId = item.contentVersionId,
            itemType = item.itemType,
            startOffsetMs = item.startOffsetMs,
            widgetLabel = WidgetOverlayModel.label(WidgetOverlayModel.fromApplied(item.widget)),
            playlistItemId = item.playlistItemId,
            bookingId = item.bookingId
        )
    }

    // Each count is guarded separately so that one failing query still leaves the others visible.
    // The -1 sentinel is what countText renders as "unavailable".
    val eventDao = AdNavDatabase.get(context).playbackEventDao()
    val dbTotal = try { eventDao.countAll() } catch (_: Exception) { -1 }
    val dbPending = try { eventDao.countPending() } catch (_: Exception) { -1 }
    val dbUploaded = try { eventDao.countUploaded() } catch (_: Exception) { -1 }
    // If the gap stats cannot be read, the fields below fall back to zeros.
    val stats = try { QueueGapStore(context).stats() } catch (_: Exception) { null }
    return DiagnosticsSnapshot(
        hasSession = session != null,
        tenantId = session?.tenantId,
        screenId = session?.screenId,
        expiresInSeconds = session?.expiresIn,
        hasApplied = applied != null,
        publicationId = applied?.publicationId,
        versionNo = applied?.versionNo,
        packageHash = applied?.packageHash,
        assetCount = applied?.assets?.size ?: 0,
        assetChecks = assetChecks,
        itemChecks = itemChecks,
        previousPublicationId = previous?.publicationId,
        previousVersionNo = previous?.versionNo,
        dbTotal = dbTotal,
        dbPending = dbPending,
        dbUploaded = dbUploaded,
        gapCount = stats?.gapCount ?: 0,
        gapDropped = stats?.totalDropped ?: 0,
        lastGapAtMs = stats?.lastGapAtMs ?: 0L
    )
}

/** Room count as text; a negative count (failed query) shows as "unavailable". */
private fun Int.countText(): String = if (this < 0) "unavailable" else toString()

/**
 * Draws a section heading in light blue with extra top spacing, separating groups of lines in the
 * report.
 */
@Composable
private fun section(title: String) {
    Text(
        title,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        color = Color(0xFF80D8FF),
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Draws one report row in small white text with 1 dp vertical padding, so long lists stay compact.
 */
@Composable
private fun line(text: String) {
    Text(
        text,
        modifier = Modifier.padding(vertical = 1.dp),
        color = Color.White,
        style = MaterialTheme.typography.bodySmall
    )
}
