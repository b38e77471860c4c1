/*
 * Shows the Shizuku privileged-mode toggle, along with a status subtitle, a mode-switch dialog
 * and, when needed, a permission-grant row. The stored mode and the Shizuku status are cached
 * reads that depend on two keys, the local refresh counter and the resume count, so any refresh
 * bump or app resume reads them again. Flipping the toggle sets a pending target, which opens the
 * dialog at once. A background switch then fills in the dialog's result, and dismissing the dialog
 * clears both values.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.PrivilegedMode
import com.cyremex.callvault.server.ModeSwitchResult
import com.cyremex.callvault.server.RecorderBackend
import com.cyremex.callvault.server.ShizukuBackend
import com.cyremex.callvault.server.ShizukuStatus
import com.cyremex.callvault.ui.common.ModeSwitchDialog
import com.cyremex.callvault.ui.common.rememberResumeCount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings' Shizuku mode switch. */
@Composable
fun PrivilegedModeSubSection(onModeChanged: () -> Unit = {}) {
    val context = LocalContext.current
    val prefs = remember { AppPreferences(context) }
    // Bumping this counter forces the mode and status reads below to run again; its value only
    // matters as a key.
    var refresh by remember { mutableIntStateOf(0) }
    val resumeCount = rememberResumeCount()
    // Returning to the app, for example after visiting Shizuku, changes resumeCount and re-reads
    // both values without a manual refresh.
    val mode = remember(refresh, resumeCount) { prefs.privilegedMode }
    val status = remember(refresh, resumeCount) { RecorderBackend.shizukuStatus(context) }
    // Re-read the status when Shizuku's own permission callback reports an answer.
    OnShizukuPermissionAnswer { refresh++ }

    val scope = rememberCoroutineScope()
    // A non-null pendingMode keeps the dialog open, and a null switchResult means the switch has
    // not finished yet.
    var pendingMode by remember { mutableStateOf<PrivilegedMode?>(null) }
    var switchResult by remember { mutableStateOf<ModeSwitchResult?>(null) }
    // Checked maps to SHIZUKU and unchecked to STANDALONE; clearing switchResult first stops the
    // dialog from showing a previous switch's outcome.
    val onToggle: (Boolean) -> Unit = { enabled ->
        val target = if (enabled) PrivilegedMode.SHIZUKU else PrivilegedMode.STANDALONE
        pendingMode = target
        switchResult = null
        scope.launch {
            // completeSwitch runs on the IO dispatcher, and its result is written back in the
            // composition's coroutine scope.
            val result = withContext(Dispatchers.IO) { RecorderBackend.completeSwitch(context, target) }
            switchResult = result
            // Refreshing here makes the toggle reflect the mode stored by the switch.
            refresh++
            onModeChanged()
        }
    }
    SettingsToggleRow(
        icon = Icons.Filled.Link,
        title = stringResource(R.string.settings_shizuku_mode),
        checked = mode == PrivilegedMode.SHIZUKU,
        subtitle = stringResource(
            when (status) {
                // This when covers every status, so adding one requires a matching subtitle string
                // here.
                ShizukuStatus.NOT_INSTALLED -> R.string.settings_shizuku_not_installed
                ShizukuStatus.NOT_RUNNING -> R.string.settings_shizuku_not_running
                ShizukuStatus.NO_PERMISSION -> R.string.settings_shizuku_no_permission
                ShizukuStatus.READY -> R.string.settings_shizuku_ready
            }
        ),
        onCheckedChange = onToggle,
        // Shizuku not installed: the toggle stays usable only for turning the mode off.
        enabled = status != ShizukuStatus.NOT_INSTALLED || mode == PrivilegedMode.SHIZUKU,
        showDivider = true,
    )

    // Dismissing the dialog clears both values and re-reads the state, so the next toggle starts
    // fresh.
    pendingMode?.let { target ->
        ModeSwitchDialog(
            target = target,
            result = switchResult,
            onDismiss = {
                pendingMode = null
                switchResult = null
                refresh++
            },
        )
    }

    // Offer the grant only while Shizuku mode is on but its permission is missing.
    if (mode == PrivilegedMode.SHIZUKU && status == ShizukuStatus.NO_PERMISSION) {
        // The immediate refresh re-reads the status, and the user's later answer is caught by
        // OnShizukuPermissionAnswer, which bumps refresh again.
        NavigationRow(
            icon = Icons.Filled.Key,
            title = stringResource(R.string.settings_shizuku_grant),
            value = "",
            onClick = {
                ShizukuBackend.requestPermission()
                refresh++
            },
            subtitle = stringResource(R.string.settings_shizuku_grant_description),
        )
    }
}
