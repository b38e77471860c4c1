/*
 * Renders two collapsible settings sections and a full-screen log viewer dialog in Jetpack
 * Compose. BugReportSection reads the logging flag and AppLogger's diagnostic state once per
 * updateTrigger value. It shows debug test toggles while logging is on and share and save buttons
 * while it is off. It also hosts the viewer and a clear-logs confirmation, whose visibility lives
 * in local state. DebugLogViewer loads the log tail off the main thread and then scrolls once to
 * the bottom after layout. Most user changes go out through SettingsActions or caller callbacks,
 * but clearing diagnostics calls AppLogger and RecorderBackend directly.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.server.RecorderBackend
import com.cyremex.callvault.system.copyToClipboard
import com.cyremex.callvault.system.openOriginalProjectRepo
import com.cyremex.callvault.ui.common.CvDestructiveButton
import com.cyremex.callvault.ui.common.CvPrimaryButton
import com.cyremex.callvault.ui.common.CvSecondaryButton
import com.cyremex.callvault.ui.common.SupportDialog
import com.cyremex.callvault.ui.common.formatByteSize
import com.cyremex.callvault.ui.common.horizontalScrollbar
import com.cyremex.callvault.ui.common.verticalScrollbar
import com.cyremex.callvault.ui.viewmodels.SettingsActions
import com.cyremex.callvault.utils.AppLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Line count passed to AppLogger.readLogTail when the viewer opens; it is the only limit this file
 * places on how much log text is loaded and laid out as one Text.
 */
private const val LOG_VIEW_LINES = 500

/**
 * Debug section: the logging switch, the debug test toggles while logging is
 * on, the share / save actions while it is off, and the log viewer and clear
 * action whenever diagnostics exist.
 */
@Composable
fun BugReportSection(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    onShareLogs: () -> Unit,
    onSaveLogs: () -> Unit,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    // Each value here is keyed on updateTrigger, so preferences and AppLogger are queried on first
    // composition and again only when the caller changes that number; until then a tapped switch
    // keeps showing the cached value.
    val debugLoggingEnabled = remember(updateTrigger) { preferences.isLoggingEnabled() }
    val hasLogs = remember(updateTrigger) { AppLogger.hasLogs() }
    val hasAnyDiagnostics = remember(updateTrigger) { AppLogger.hasAnyDiagnostics() }
    // The displayed size is the sum of both files, e.g. a 3,000-byte log plus a 1,200-byte setup
    // journal gives formatByteSize(4200).
    val logSizeBytes = remember(updateTrigger) {
        AppLogger.logSizeBytes() + AppLogger.setupJournalSizeBytes()
    }
    // Chooses which hint text the log row shows further down.
    val hasSetupJournal = remember(updateTrigger) { AppLogger.hasSetupJournal() }
    // Saveable so the open viewer survives configuration changes.
    var showLogViewer by rememberSaveable { mutableStateOf(false) }
    // Plain remember, unlike the viewer flag, so this confirmation closes if the activity is
    // recreated.
    var showClearConfirm by remember { mutableStateOf(false) }

    // The two dialogs are composed after this call, outside the section body, so their visibility
    // depends only on their own flags and not on how SettingsSection lays out its content.
    SettingsSection(title = stringResource(R.string.settings_section_debug), expanded = expanded, onToggle = onToggle) {
        // The switch only reports the new value to actions; its checked state comes from
        // debugLoggingEnabled and changes once updateTrigger does.
        SettingsToggleRow(
            icon = Icons.Default.BugReport,
            title = stringResource(R.string.settings_debug_logging_enabled),
            description = stringResource(R.string.settings_debug_logging_enabled_description),
            checked = debugLoggingEnabled,
            onCheckedChange = { actions.setLoggingEnabled(it) }
        )

        // The two branches are exclusive: test toggles appear only while logging captures, and
        // export buttons appear only once it is off.
        if (debugLoggingEnabled) {
            // Warning in the error color while logging is active.
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text(
                    text = stringResource(R.string.settings_bugreport_active_warning),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelLarge
                )
                Spacer(Modifier.height(4.dp))
            }
            // These test switches read their own preferences inline, also keyed on updateTrigger,
            // and exist only while logging is on; hiding them does not change their stored values
            // here.
            SettingsToggleRow(
                icon = Icons.Default.Search,
                title = stringResource(R.string.settings_debug_skip_mdns),
                description = stringResource(R.string.settings_debug_skip_mdns_description),
                checked = remember(updateTrigger) { preferences.isDebugSkipMdnsConnect() },
                onCheckedChange = { actions.setSkipMdnsConnectForTest(it) }
            )
            SettingsToggleRow(
                icon = Icons.Default.Wifi,
                title = stringResource(R.string.settings_debug_force_wifi_route),
                description = stringResource(R.string.settings_debug_force_wifi_route_description),
                checked = remember(updateTrigger) { preferences.isDebugForceWifiRoute() },
                onCheckedChange = { actions.setForceWifiRouteForTest(it) }
            )
        } else {
            // The viewer offers the same share and save callbacks, so export stays reachable there
            // even while logging is on.
            Column(Modifier.padding(horizontal = 16.dp)) {
                // The share hint is hidden when descriptions are shown as info notes.
                val descriptionsAsInfo = LocalSettingsDescriptionsAsInfo.current
                if (!descriptionsAsInfo) {
                    Text(
                        text = stringResource(R.string.settings_bugreport_share_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(Modifier.height(12.dp))
                }
                // Both buttons take weight 1f, so they split the width left after the 8 dp gap
                // equally.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CvPrimaryButton(
                        text = stringResource(R.string.settings_bugreport_share),
                        onClick = onShareLogs,
                        modifier = Modifier.weight(1f)
                    )
                    CvPrimaryButton(
                        text = stringResource(R.string.settings_bugreport_save),
                        onClick = onSaveLogs,
                        modifier = Modifier.weight(1f)
                    )
                }
                Spacer(Modifier.height(4.dp))
            }
        }

        // Depends only on whether diagnostics exist, not on the logging switch, so logs captured
        // before logging was turned off can still be viewed and cleared.
        if (hasAnyDiagnostics) {
            SettingsDivider()
            // Shows the log size and opens the in-app viewer.
            NavigationRow(
                icon = Icons.AutoMirrored.Filled.ListAlt,
                title = stringResource(R.string.settings_debug_log_file),
                subtitle = formatByteSize(logSizeBytes),
                onClick = { showLogViewer = true },
                description = if (hasSetupJournal) {
                    // The journal hint wins whenever a setup journal exists, even if a regular log
                    // is also present.
                    stringResource(R.string.settings_debug_journal_hint)
                } else {
                    stringResource(R.string.settings_debug_log_view_hint)
                }
            )
            Column(Modifier.padding(horizontal = 16.dp)) {
                // Only opens the confirmation; deletion happens solely in that dialog's confirm
                // button.
                CvDestructiveButton(
                    text = stringResource(R.string.settings_debug_log_delete),
                    onClick = { showClearConfirm = true },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(4.dp))
            }
        }
    }

    if (showLogViewer) {
        DebugLogViewer(
            onDismiss = { showLogViewer = false },
            onShare = onShareLogs,
            onSave = onSaveLogs
        )
    }

    if (showClearConfirm) {
        // Confirm first hides the dialog, then clears AppLogger's logs and RecorderBackend's host
        // diagnostics, then calls refreshSettings, because the size, hint and hasAnyDiagnostics
        // values above stay cached until updateTrigger changes. Cancel or tapping outside only
        // hides it.
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showClearConfirm = false
                    AppLogger.clearLogs()
                    RecorderBackend.clearHostDiagnostics()
                    actions.refreshSettings()
                }) {
                    Text(stringResource(R.string.settings_debug_log_delete_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirm = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = {
                Text(stringResource(R.string.settings_debug_log_delete_title))
            },
            text = {
                Text(stringResource(R.string.settings_debug_log_delete_message))
            }
        )
    }
}

/**
 * Full-screen in-app viewer for the captured debug log: monospace text, a
 * wrap toggle, the newest lines (bottom) on open, scrollbars, and the
 * share / save actions pinned at the bottom.
 */
@Composable
private fun DebugLogViewer(
    onDismiss: () -> Unit,
    onShare: () -> Unit,
    onSave: () -> Unit
) {
    // Null until the read finishes; a null or blank result is shown as the empty-log message.
    var logText by remember { mutableStateOf<String?>(null) }
    // Separates "still loading" from "loaded but empty", since logText can be null in both cases.
    var loaded by remember { mutableStateOf(false) }
    var wrap by rememberSaveable { mutableStateOf(true) }
    // Saveable, like wrap and the scroll states, so a recreated viewer keeps its position instead
    // of jumping to the end again, while logText and loaded are plain remember and the log is read
    // anew.
    val openedAtEnd = rememberSaveable { mutableStateOf(false) }
    val verticalScrollState = rememberScrollState()
    val horizontalScrollState = rememberScrollState()

    // Keyed on Unit, so the tail is read once each time the viewer enters composition; the file
    // read runs on Dispatchers.IO and the state writes happen back in the effect's coroutine.
    LaunchedEffect(Unit) {
        logText = withContext(Dispatchers.IO) { AppLogger.readLogTail(LOG_VIEW_LINES) }
        loaded = true
    }
    // Start at the newest lines once the text exists — one shot, so a later
    // toggle of wrap / anything else never jumps the reader back to the end.
    LaunchedEffect(loaded) {
        // This effect first runs while loaded is still false and returns at once; setting loaded
        // to true restarts it with the text in place.
        if (!loaded || openedAtEnd.value) return@LaunchedEffect
        // Wait for the laid-out text; maxValue follows the rendered height.
        val end = snapshotFlow { verticalScrollState.maxValue }
            .first { it > 0 }
        // maxValue is the content height minus the viewport height, so the first call above
        // suspends until the laid-out text is taller than the box, e.g. 2,400 px of text in a
        // 1,600 px box gives 800.
        if (end > 0) {
            verticalScrollState.scrollTo(end)
        }
        // Set only after scrolling, so later restarts and recompositions skip the jump and leave
        // the reader where they scrolled.
        openedAtEnd.value = true
    }

    // usePlatformDefaultWidth false lets the Surface fill the whole window instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                    Text(
                        text = stringResource(R.string.settings_debug_log_file),
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f)
                    )
                    // The label and switch form one toggle target with Role.Switch; the Switch
                    // gets a null onCheckedChange, so it only draws the state and does not take
                    // its own clicks.
                    Row(
                        modifier = Modifier.toggleable(
                            value = wrap,
                            role = Role.Switch,
                            onValueChange = { wrap = it }
                        ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.settings_debug_log_wrap),
                            style = MaterialTheme.typography.labelLarge
                        )
                        Spacer(Modifier.width(8.dp))
                        Switch(
                            checked = wrap,
                            onCheckedChange = null,
                            modifier = Modifier.minimumInteractiveComponentSize()
                        )
                    }
                }
                HorizontalDivider()
                // Weight 1f gives this box all height left between the header and the action bar.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    // The loading check must come first, because logText is also null before
                    // loading ends.
                    when {
                        // Show a loading indicator instead of the blank
                        // "empty" view while the log loads on Dispatchers.IO.
                        !loaded -> CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = MaterialTheme.colorScheme.primary
                        )
                        logText.isNullOrBlank() -> Text(
                            text = stringResource(R.string.settings_debug_log_empty),
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(24.dp)
                        )
                        else -> {
                            val scrollbarColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
                            // Order matters: the scrollbar modifiers come before the scroll
                            // modifiers, so they draw on the fixed viewport, and padding comes
                            // last, so it scrolls with the text. Horizontal scrolling and its bar
                            // are added only when wrap is off, since wrapped lines never exceed
                            // the width.
                            val textScrollModifier = Modifier
                                .fillMaxSize()
                                .verticalScrollbar(verticalScrollState, scrollbarColor)
                                .then(
                                    if (wrap) {
                                        Modifier
                                    } else {
                                        Modifier.horizontalScrollbar(horizontalScrollState, scrollbarColor)
                                    }
                                )
                                .verticalScroll(verticalScrollState)
                                .then(
                                    if (wrap) {
                                        Modifier
                                    } else {
                                        Modifier.horizontalScroll(horizontalScrollState)
                                    }
                                )
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                            // This branch runs only with non-blank text, so orEmpty just satisfies
                            // the type; softWrap follows the toggle, and turning it off keeps long
                            // lines whole for horizontal scrolling.
                            Text(
                                text = logText.orEmpty(),
                                modifier = textScrollModifier,
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontFamily = FontFamily.Monospace
                                ),
                                softWrap = wrap
                            )
                        }
                    }
                }
                HorizontalDivider()
                // The action bar sits outside the weighted box, so it stays pinned at the bottom
                // while the log scrolls.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    CvPrimaryButton(
                        text = stringResource(R.string.settings_bugreport_share),
                        onClick = onShare,
                        modifier = Modifier.weight(1f)
                    )
                    CvPrimaryButton(
                        text = stringResource(R.string.settings_bugreport_save),
                        onClick = onSave,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * About section.
 */
@Composable
fun AboutSection(
    versionString: String,
    onShowLicenses: () -> Unit,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    // The context is captured during composition and used later by the click lambdas for the
    // repository link and the clipboard copy.
    val context = LocalContext.current
    // Local flag only: dismissing the dialog resets it, and nothing is persisted.
    var showSupportDialog by remember { mutableStateOf(false) }

    // Composed before the section call, so the dialog does not depend on whether the section is
    // expanded.
    if (showSupportDialog) {
        SupportDialog(onDismiss = { showSupportDialog = false })
    }

    // The first row passes a null onClick, so it has no tap action; later rows each open
    // something, and dividers separate them except before the button row.
    SettingsSection(title = stringResource(R.string.settings_section_about), expanded = expanded, onToggle = onToggle) {
        // App version
        NavigationRow(
            icon = Icons.Default.Save,
            title = stringResource(R.string.settings_ui_about_app),
            subtitle = versionString,
            onClick = null,
            description = stringResource(R.string.settings_scrcpy_server, "4.0"),
            false,
            true
        )

        SettingsDivider()

        // Opens the repository through openOriginalProjectRepo with the context captured above.
        NavigationRow(
            icon = Icons.Default.Gavel,
            title = stringResource(R.string.settings_fork_attribution),
            subtitle = stringResource(R.string.settings_fork_attribution_supporting),
            onClick = { openOriginalProjectRepo(context) },
            description = stringResource(R.string.settings_ui_open_repo_hint)
        )

        SettingsDivider()

        // Tapping only flips the local flag; SupportDialog above does the rest and clears it on
        // dismiss.
        NavigationRow(
            icon = Icons.Default.Favorite,
            title = stringResource(R.string.settings_support_label),
            subtitle = stringResource(R.string.settings_support_value),
            onClick = { showSupportDialog = true },
            description = stringResource(R.string.settings_support_supporting)
        )

        // Buttons
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Copies versionString to the clipboard under the fixed label "Version"; showing the
            // licenses is left to the caller's onShowLicenses.
            CvSecondaryButton(
                text = stringResource(R.string.settings_copy_version),
                onClick = { copyToClipboard(context, "Version", versionString) },
                modifier = Modifier.weight(1f),
                icon = Icons.Default.ContentCopy
            )
            CvSecondaryButton(
                text = stringResource(R.string.settings_view_licenses),
                onClick = onShowLicenses,
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Gavel
            )
        }
    }
}
