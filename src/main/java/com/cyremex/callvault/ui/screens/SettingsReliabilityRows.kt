package com.cyremex.callvault.ui.screens

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.ModeCapability
import com.cyremex.callvault.integrations.adb.AdbPairingService
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.integrations.adb.TransportTimeline
import com.cyremex.callvault.integrations.adb.UsbDebuggingOff
import com.cyremex.callvault.integrations.adb.UsbDebuggingOffGuard
import com.cyremex.callvault.integrations.adb.UsbDebuggingShellRead
import com.cyremex.callvault.integrations.adb.UsbDefaultConfig
import com.cyremex.callvault.integrations.adb.UsbDefaultMode
import com.cyremex.callvault.integrations.adb.WifiState
import com.cyremex.callvault.integrations.adb.WirelessDebuggingMode
import com.cyremex.callvault.integrations.adb.WirelessDebuggingRelease
import com.cyremex.callvault.server.RecorderConnection
import com.cyremex.callvault.system.openWirelessDebugging
import com.cyremex.callvault.ui.common.M3DropdownField
import com.cyremex.callvault.ui.common.OfflineDialogMode
import com.cyremex.callvault.ui.common.OfflineRecordingDialog
import com.cyremex.callvault.ui.common.OptionItem
import com.cyremex.callvault.ui.common.rememberResumeCount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Reliability‑section setting rows.

@Composable
internal fun HandoffPersistToggle() {
    val context = LocalContext.current
    // Remembered so each recomposition reuses one preferences instance.
    val preferences = remember { AppPreferences(context) }
    var enabled by remember { mutableStateOf(preferences.isHandoffPersistEnabled) }
    // Only offered when the current mode supports resilient recording.
    val available = capabilityAvailable(ModeCapability.RESILIENT_RECORDING)
    SettingsToggleRow(
        label = stringResource(R.string.settings_handoff_persist_label),
        description = unavailableReason(ModeCapability.RESILIENT_RECORDING)
            ?: stringResource(R.string.settings_handoff_persist_description),
        checked = enabled && available,
        onCheckedChange = { isChecked ->
            enabled = isChecked
            preferences.isHandoffPersistEnabled = isChecked
        },
        enabled = available,
        icon = Icons.Filled.Shield
    )
}

/**
 * Toggle that keeps wireless debugging enforced. Disabled when the current privileged mode
 * needs Shizuku.
 */
@Composable
internal fun WirelessDebuggingEnforceToggle() {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    var enforce by remember { mutableStateOf(preferences.isWirelessDebuggingEnforced) }
    // Writes only the enforced flag. The never‑turn‑off flag is left as it is.
    SettingsToggleRow(
        label = stringResource(R.string.settings_wd_enforce_label),
        description = stringResource(R.string.settings_wd_enforce_description),
        checked = enforce,
        onCheckedChange = { isChecked ->
            preferences.isWirelessDebuggingEnforced = isChecked
            enforce = isChecked
        },
        enabled = !currentPrivilegedMode().needsShizuku,
        icon = Icons.Filled.Wifi
    )
}

/**
 * Toggle for auto‑approving the wireless‑debugging network prompt.
 */
@Composable
internal fun WifiNetworkAutoApproveToggle() {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    var enabled by remember { mutableStateOf(preferences.isWifiNetworkAutoApproveEnabled) }
    // Only offered where wireless debugging can be controlled.
    val available = capabilityAvailable(ModeCapability.WIRELESS_DEBUGGING_CONTROL)
    SettingsToggleRow(
        label = stringResource(R.string.settings_wd_auto_approve_label),
        description = unavailableReason(ModeCapability.WIRELESS_DEBUGGING_CONTROL)
            ?: stringResource(R.string.settings_wd_auto_approve_description),
        checked = enabled && available,
        onCheckedChange = { isChecked ->
            preferences.isWifiNetworkAutoApproveEnabled = isChecked
            enabled = isChecked
        },
        enabled = available,
        icon = Icons.Filled.Wifi
    )
}

/**
 * "Wireless debugging" enforce/leave mode as a single dropdown. Greys out without
 * wireless‑debugging control. The picked mode writes both preference flags.
 */
@Composable
internal fun WirelessDebuggingModeRow() {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    // Derived once from the two stored flags. Changes made elsewhere while this row stays composed
    // are not picked up.
    var mode by remember {
        mutableStateOf(WirelessDebuggingMode.of(preferences.isWirelessDebuggingEnforced, preferences.isWirelessDebuggingNeverTurnOff))
    }
    val available = capabilityAvailable(ModeCapability.WIRELESS_DEBUGGING_CONTROL)
    val options = WirelessDebuggingMode.entries.map { option ->
        val label = when (option) {
            WirelessDebuggingMode.WHEN_NEEDED -> stringResource(R.string.settings_wd_mode_when_needed)
            WirelessDebuggingMode.KEEP_ON -> stringResource(R.string.settings_wd_mode_keep_on)
            WirelessDebuggingMode.KEEP_ON_ALWAYS -> stringResource(R.string.settings_wd_mode_keep_on_always)
        }
        // The enum name is the key, so valueOf in onSelected turns a pick back into the mode.
        OptionItem(option.name, label)
    }
    // The info popup lists every mode with its description, unless the capability is unavailable.
    val extra = unavailableReason(ModeCapability.WIRELESS_DEBUGGING_CONTROL) ?: buildString {
        append(stringResource(R.string.settings_wd_mode_when_needed)); append(": ")
        append(stringResource(R.string.settings_wd_mode_when_needed_desc)); append("\n\n")
        append(stringResource(R.string.settings_wd_mode_keep_on)); append(": ")
        append(stringResource(R.string.settings_wd_mode_keep_on_desc)); append("\n\n")
        append(stringResource(R.string.settings_wd_mode_keep_on_always)); append(": ")
        append(stringResource(R.string.settings_wd_mode_keep_on_always_desc))
    }
    DropdownRow {
        WithInfo(
            label = stringResource(R.string.settings_wd_mode_label),
            description = extra
        ) {
            M3DropdownField(
                label = stringResource(R.string.settings_wd_mode_label),
                selected = options.first { it.key == mode.name },
                options = options,
                onSelect = { picked ->
                    val newMode = WirelessDebuggingMode.valueOf(picked.key)
                    preferences.isWirelessDebuggingEnforced = newMode.enforced
                    preferences.isWirelessDebuggingNeverTurnOff = newMode.neverTurnOff
                    mode = newMode
                },
                enabled = available
            )
        }
    }
    // Explain why wireless debugging is left on.
    if (available) WirelessDebuggingLeftOnHint(mode.neverTurnOff)
}

/** A note under the mode row explaining why wireless debugging stays on. */
@Composable
private fun WirelessDebuggingLeftOnHint(settingOn: Boolean) {
    val context = LocalContext.current
    val wdOn = rememberWirelessDebuggingOn()
    // The release decision is only asked for while wireless debugging is on, and is recomputed
    // when either the setting or the live state changes. A throwing call becomes null, which shows
    // no hint.
    val decision = remember(settingOn, wdOn) { if (wdOn) runCatching { AdbShell.releaseDecision(context) }.getOrNull() else null }
    when (decision) {
        WirelessDebuggingRelease.LEAVE_SETTING_ON -> SettingsHint(stringResource(R.string.settings_wd_left_on_by_setting))
        WirelessDebuggingRelease.LEAVE_USERS_SWITCH -> SettingsHint(stringResource(R.string.settings_wd_left_on_by_user))
        else -> {}
    }
}

/** Live adb_wifi_enabled observation (recomposes the hint when the user toggles it in Settings). */
@Composable
private fun rememberWirelessDebuggingOn(): Boolean {
    val context = LocalContext.current
    val state = remember { mutableStateOf(AdbShell.isWirelessDebuggingEnabled(context)) }
    // Registered once for the composable's lifetime. The main‑looper handler makes onChange update
    // state on the main thread.
    DisposableEffect(Unit) {
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                state.value = AdbShell.isWirelessDebuggingEnabled(context)
            }
        }
        // If registration fails, the initial read stays as the value until the composable leaves.
        runCatching {
            context.contentResolver.registerContentObserver(
                Settings.Global.getUriFor("adb_wifi_enabled"), false, observer
            )
        }
        onDispose { context.contentResolver.unregisterContentObserver(observer) }
    }
    return state.value
}

/**
 * "Pair again" — starts the pairing flow and opens the system Wireless debugging screen.
 * Shown only when wireless debugging can be controlled.
 */
@Composable
internal fun PairAgainRow() {
    val context = LocalContext.current
    // Returns before the divider, so the row leaves no gap when it is hidden.
    if (!capabilityAvailable(ModeCapability.WIRELESS_DEBUGGING_CONTROL)) return
    SettingsDivider()
    NavigationRow(
        icon = Icons.Filled.Wifi,
        label = stringResource(R.string.settings_pair_again_label),
        value = stringResource(R.string.settings_pair_again_value),
        hint = stringResource(R.string.settings_pair_again_hint),
        onClick = {
            AdbPairingService.start(context)
            openWirelessDebugging(context)
        }
    )
}

/**
 * Toggle the phone's **USB debugging** (`adb_enabled`) in place. Disabled when the current
 * privileged mode needs Shizuku.
 */
@Composable
internal fun UsbDebuggingToggle() {
    val context = LocalContext.current
    // Follows the system setting; updated by the observer below and by successful writes.
    val checkedState = remember { mutableStateOf(AdbShell.usbDebuggingState(context).isOn) }
    var checked by checkedState
    var rejected by remember { mutableStateOf(false) }
    // Keyed on context, so a new context unregisters the old observer and registers a new one.
    DisposableEffect(context) {
        val observer = UsbDebuggingObserver(context, checkedState, Handler(Looper.getMainLooper()))
        // A failed registration is swallowed. The toggle then only changes through this screen's
        // own writes.
        runCatching {
            context.contentResolver.registerContentObserver(
                Settings.Global.getUriFor("adb_enabled"), false, observer
            )
        }
        UsbDebuggingDisposable(this, context, observer)
    }
    // The off‑decision awaiting confirmation; null = no dialog.
    var pending by remember { mutableStateOf<UsbDebuggingOff?>(null) }
    // Writes adb_enabled; a failed write is reported below.
    fun commit(target: Boolean) {
        // putInt can throw when the app may not write global settings. runCatching turns that into
        // a failure, so checked keeps the old value and rejected raises the failure hint. A later
        // successful write clears rejected again.
        val write = runCatching { Settings.Global.putInt(context.contentResolver, "adb_enabled", if (target) 1 else 0) }
        rejected = write.isFailure
        if (write.isSuccess) {
            // The shell would now read what was written; a kept older reading would win over it.
            UsbDebuggingShellRead.record(if (target) "1" else "0")
            checked = target
        }
        TransportTimeline.event(context, "USB debugging ${if (target) "on" else "off"} from settings: ${if (write.isSuccess) "written" else "refused"}")
        TransportTimeline.snapshot(context, RecorderConnection.isConnected(), "USB debugging toggle")
    }
    val needsShizuku = currentPrivilegedMode().needsShizuku
    SettingsToggleRow(
        label = stringResource(R.string.settings_usb_debugging_label),
        description = stringResource(R.string.settings_usb_debugging_description),
        checked = checked,
        onCheckedChange = { target ->
            val decision = UsbDebuggingOffGuard.decide(
                target, AppPreferences(context).isOfflineRecordingEnabled, WifiState.of(context)
            )
            if (decision == UsbDebuggingOff.PROCEED) commit(target) else pending = decision
        },
        enabled = !needsShizuku,
        icon = Icons.Filled.Usb
    )
    // Confirmation before an off‑switch the guard warns about. Cancelling dismisses; confirming
    // writes adb_enabled = 0.
    pending?.let { reason ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = { TextButton(onClick = { pending = null }) { Text(stringResource(R.string.common_cancel)) } },
            dismissButton = { TextButton(onClick = { pending = null; commit(false) }) { Text(stringResource(R.string.usb_debugging_off_confirm)) } },
            icon = { Icon(Icons.Filled.Usb, contentDescription = null) },
            title = { Text(stringResource(R.string.usb_debugging_off_title)) },
            text = {
                Text(
                    stringResource(
                        if (reason == UsbDebuggingOff.WARN_NO_WAY_IN) R.string.usb_debugging_off_warn_no_way_in
                        else R.string.usb_debugging_off_warn_offline
                    )
                )
            }
        )
    }
    when {
        // Shizuku mode.
        needsShizuku -> SettingsHint(stringResource(R.string.settings_usb_debugging_shizuku_hint))
        // The write failed — surface it rather than pretend it worked.
        rejected -> SettingsHint(stringResource(R.string.settings_usb_debugging_failed))
        // On.
        checked -> SettingsHint(stringResource(R.string.settings_usb_debugging_on_hint))
        // Off — the recommended state.
        else -> SettingsHint(stringResource(R.string.settings_usb_debugging_recommended))
    }
}

/**
 * Pick and apply the phone's USB **default function**. Offered when wireless debugging can be
 * controlled; a spinner shows while a write is running.
 */
@Composable
internal fun UsbDefaultConfigRow() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currentState = remember { mutableStateOf(UsbDefaultConfig.cached(context)) }
    var current by currentState
    // In-flight flag — true during the IO call; shows a spinner.
    val applyingState = remember { mutableStateOf(false) }
    var applying by applyingState
    // Set when the last write was refused because a call is being recorded.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val mode = currentPrivilegedMode()
    val canApply = capabilityAvailable(ModeCapability.WIRELESS_DEBUGGING_CONTROL)
    // Re-read the current mode on every screen resume.
    val resume = rememberResumeCount()
    // Keyed on the resume count, so the USB mode is re-read after returning from system settings.
    // Nothing is read when the capability is missing.
    LaunchedEffect(canApply, resume) {
        if (!canApply) return@LaunchedEffect
        // This local mode shadows the privileged mode above. A null read keeps the cached value
        // rather than overwriting it.
        val mode = withContext(Dispatchers.IO) { readUsbDefaultMode(context) }
        if (mode != null && mode != current) current = mode
    }
    val defaultBadge = stringResource(R.string.general_recommended)
    val options = UsbDefaultConfig.SELECTABLE.map { option ->
        val label = stringResource(usbModeLabelRes(option))
        // The recommended badge is only added when the mode can actually be applied.
        OptionItem(option.name, label, if (canApply && option == UsbDefaultConfig.RECOMMENDED) defaultBadge else null)
    }
    DropdownRow {
        val info = if (canApply) stringResource(R.string.settings_usb_default_hint) else null
        WithInfo(
            label = stringResource(R.string.settings_usb_default_label),
            description = info
        ) {
            M3DropdownField(
                label = stringResource(R.string.settings_usb_default_label),
                // A mode not offered (unknown until the shell answers, or debugging only) is not shown as a choice.
                selected = options.firstOrNull { it.key == current.name }
                    ?: OptionItem(current.name, if (current == UsbDefaultMode.UNKNOWN) "" else stringResource(usbModeLabelRes(current))),
                options = options,
                onSelect = { picked ->
                    val next = runCatching { UsbDefaultMode.valueOf(picked.key) }.getOrNull()
                    if (next != null && next != current && !applying) {
                        // Set before launching so a second pick during the write is ignored, even
                        // before recomposition disables the field.
                        applying = true
                        // A refused apply leaves busy true until the next apply. The busy hint only
                        // shows while no apply is running.
                        scope.launch { applyUsbDefault(context, next, busyState, currentState, applyingState) }
                    }
                },
                // Disabled while an apply is in flight.
                enabled = canApply && !applying
            )
        }
        // Spinner while the write is running.
        if (applying) {
            Row(
                modifier = Modifier.padding(start = 16.dp, top = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.settings_usb_default_applying),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else if (busy) {
            HintText(stringResource(R.string.settings_usb_default_busy))
        } else {
            // Why it can't be applied, or the explanation when it can.
            val note = if (!canApply && mode.needsShizuku) {
                stringResource(R.string.settings_usb_default_shizuku_hint)
            } else {
                unavailableReason(ModeCapability.WIRELESS_DEBUGGING_CONTROL)
            }
            if (note != null) HintText(note)
            else HintExplanation(info ?: stringResource(R.string.settings_usb_default_hint))
        }
    }
}
/** String resource for a [UsbDefaultMode]'s label. */
private fun usbModeLabelRes(mode: UsbDefaultMode): Int = when (mode) {
    UsbDefaultMode.CHARGING -> R.string.usb_mode_charging
    UsbDefaultMode.FILE_TRANSFER -> R.string.usb_mode_file_transfer
    UsbDefaultMode.PTP -> R.string.usb_mode_ptp
    UsbDefaultMode.TETHERING -> R.string.usb_mode_tethering
    UsbDefaultMode.MIDI -> R.string.usb_mode_midi
    UsbDefaultMode.DEBUGGING_ONLY -> R.string.usb_mode_debugging_only
    // UNKNOWN shows the charging label.
    UsbDefaultMode.UNKNOWN -> R.string.usb_mode_charging  // fallback
}

@Composable
internal fun OfflineRecordingToggle() {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    var enabled by remember { mutableStateOf(preferences.isOfflineRecordingEnabled) }
    // null = no dialog; otherwise enabling… vs disabling…
    var dialogMode by remember { mutableStateOf<OfflineDialogMode?>(null) }
    // Only offered when the current mode supports offline recording.
    val available = capabilityAvailable(ModeCapability.OFFLINE_RECORDING)
    SettingsToggleRow(
        label = stringResource(R.string.settings_offline_recording_label),
        description = unavailableReason(ModeCapability.OFFLINE_RECORDING)
            ?: stringResource(R.string.settings_offline_recording_desc),
        checked = enabled && available,
        // Disabled while the dialog is open.
        enabled = available && dialogMode == null,
        trailing = if (enabled && available) stringResource(R.string.settings_offline_recording_reboot_note) else null,
        onCheckedChange = { isChecked ->
            dialogMode = if (isChecked) OfflineDialogMode.ENABLE else OfflineDialogMode.DISABLE
        },
        icon = Icons.Filled.WifiOff
    )
    // The reboot note also shows as an explanation under the row.
    if (enabled && available) {
        SettingsExplanation(stringResource(R.string.settings_offline_recording_reboot_note))
    }
    dialogMode?.let { mode ->
        OfflineRecordingDialog(
            mode = mode,
            onResult = { isChecked -> enabled = isChecked },
            onClose = { dialogMode = null }
        )
    }
}
