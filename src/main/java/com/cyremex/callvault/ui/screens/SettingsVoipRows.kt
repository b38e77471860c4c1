/*
 * Compose settings rows that read and write VoIP recording preferences held in AppPreferences.
 * VoipRecordingToggle keeps the master enabled flag in local state and shows the nested rows only
 * while it is on. VoipRecordingSwitch saves a change and notifies its caller right away, then
 * syncs the capture controller on a coroutine and shows an arming or unavailable hint from the
 * result. Every other row keeps a local copy of one boolean and writes it to preferences on each
 * change.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.ModeCapability
import com.cyremex.callvault.services.recording.DaemonKeepAliveService
import com.cyremex.callvault.services.recording.VoipCaptureController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * VoIP Recording toggle with its nested options, which are shown only while it is enabled.
 */
@Composable
fun VoipRecordingToggle(onEnabledChange: (Boolean) -> Unit = {}) {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    // Read once when first composed; from then on the value changes only through the switch
    // callback below.
    var enabled by remember { mutableStateOf(preferences.isVoipRecordingEnabled) }
    // Local state is updated before the caller is told, so the nested group expands or collapses
    // on the same frame as the switch.
    VoipRecordingSwitch(enabled = enabled, onEnabledChange = { enabled = it; onEnabledChange(it) })
    AnimatedVisibility(visible = enabled, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
        NestedGroup {
            VoipAutoStartRow()
            SettingsDivider()
            VoipAppPicker(preferences)
            VoipIgnoreContactsRow()
        }
    }
}

/**
 * Master switch for VoIP recording. Turning it on asks for confirmation in a dialog first.
 */
@Composable
fun VoipRecordingSwitch(enabled: Boolean, onEnabledChange: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val preferences = remember { AppPreferences(context) }
    var showDialog by remember { mutableStateOf(false) }
    // arming is true while a sync runs, unavailable is true when enabling failed, and
    // syncGeneration numbers each applyPreference call.
    var arming by remember { mutableStateOf(false) }
    var unavailable by remember { mutableStateOf(false) }
    var syncGeneration by remember { mutableStateOf(0) }

    // The switch is disabled, with the reason as description, when the mode lacks VoIP recording.
    val historyAvailable = capabilityAvailable(ModeCapability.VOIP_RECORDING)
    val unavailableReasonText = unavailableReason(ModeCapability.VOIP_RECORDING)

    // The preference and caller are updated at once, before the sync finishes, so the switch stays
    // on even if capture cannot start.
    fun applyPreference(turnOn: Boolean) {
        preferences.isVoipRecordingEnabled = turnOn
        onEnabledChange(turnOn)
        unavailable = false
        // Example: turning on gets generation 1 and turning off before it finishes gets 2; when
        // the first sync returns, 1 != 2, so it cannot set unavailable or clear arming.
        val generation = ++syncGeneration

        scope.launch {
            arming = turnOn
            // The sync runs on the IO dispatcher, and its boolean result decides the unavailable
            // hint.
            val ok = withContext(Dispatchers.IO) { VoipCaptureController.sync(context) }
            // Best-effort; a failure to start the keep-alive service is ignored.
            runCatching { DaemonKeepAliveService.start(context) }
            // Only the most recent change may update the hints.
            if (generation != syncGeneration) return@launch
            arming = false
            // A failed sync marks unavailable only when turning on; the result of turning off is
            // ignored.
            if (turnOn && !ok) unavailable = true
        }
    }

    // When the mode lacks the capability, the row is disabled and shown unchecked even if the
    // stored preference is on.
    SettingsToggleRow(
        label = stringResource(R.string.settings_voip_recording_label),
        checked = enabled && historyAvailable,
        onCheckedChange = { turnOn ->
            if (turnOn) {
                // Turning on only opens the dialog; the preference stays unchanged until the user
                // confirms.
                showDialog = true
            } else {
                // Turning off skips confirmation and applies at once.
                applyPreference(false)
            }
        },
        icon = Icons.Filled.Groups,
        description = unavailableReasonText ?: stringResource(R.string.settings_voip_recording_description),
        enabled = historyAvailable,
        hint = if (enabled && !arming && !unavailable) stringResource(R.string.voip_recording_names_hint) else null
    )
    // Only one line is shown: arming, then unavailable, then the names explanation.
    if (arming) {
        SettingsHint(stringResource(R.string.voip_recording_arming))
    } else if (unavailable) {
        SettingsHint(stringResource(R.string.voip_recording_unavailable))
    } else if (enabled) {
        SettingsExplanation(stringResource(R.string.voip_recording_names_hint))
    }

    // Dismissing or cancelling just closes the dialog, so enabled and the switch stay off.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    applyPreference(true)
                }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.voip_recording_confirm_title)) },
            text = { Text(stringResource(R.string.voip_recording_confirm_message)) }
        )
    }
}

/**
 * Auto-start toggle whose local state and stored preference are set together on each change.
 */
@Composable
fun VoipAutoStartRow(
    label: String = stringResource(R.string.settings_voip_auto_start_label),
) {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    var enabled by remember { mutableStateOf(preferences.isVoipAutoStartEnabled) }

    SettingsToggleRow(
        label = label,
        checked = enabled,
        onCheckedChange = { newValue ->
            enabled = newValue
            preferences.isVoipAutoStartEnabled = newValue
        },
        description = stringResource(R.string.settings_voip_auto_start_description)
    )
}

/**
 * Toggle for applying the ignored-contacts list to VoIP calls.
 */
@Composable
fun VoipIgnoreContactsRow() {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    var enabled by remember { mutableStateOf(preferences.isVoipApplyIgnoredContactsEnabled) }

    SettingsToggleRow(
        label = stringResource(R.string.settings_voip_ignore_contacts_label),
        checked = enabled,
        onCheckedChange = { newValue ->
            enabled = newValue
            preferences.isVoipApplyIgnoredContactsEnabled = newValue
        },
        description = stringResource(R.string.settings_voip_ignore_contacts_desc),
        hint = stringResource(R.string.settings_voip_ignore_contacts_hint)
    )
    // The same hint string is passed to the row and also shown as an explanation below it.
    SettingsExplanation(stringResource(R.string.settings_voip_ignore_contacts_hint))
}
