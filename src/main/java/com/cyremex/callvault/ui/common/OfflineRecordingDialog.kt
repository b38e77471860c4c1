/*
 * Drives enabling or disabling offline recording through one Compose alert dialog whose content is
 * picked by a phase state: WARNING, WORKING, SUCCESS or FAILED. Enabling starts at WARNING and
 * only calls OfflineRecording.enable on the IO dispatcher once the confirm button is pressed, then
 * moves to SUCCESS or FAILED from the returned LoopbackArm. Disabling starts at WORKING, calls
 * OfflineRecording.disable at once and closes itself. The caller learns the outcome through
 * onResult before the dialog asks to close through onClose.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.cyremex.callvault.integrations.adb.LoopbackArm
import com.cyremex.callvault.integrations.adb.OfflineRecording
import com.cyremex.callvault.server.ShizukuBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One dialog for enabling / disabling [OfflineRecording]:
 * the warning and final confirmation up front (enable), progress while working, and
 * the outcome — on, or what blocked it.
 */
@Composable
fun OfflineRecordingDialog(
    mode: OfflineDialogMode,
    onResult: (Boolean) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Disable mode starts in WORKING so the spinner shows and dismissal is blocked while the
    // effect below runs; in that mode nothing ever moves the phase on from WORKING.
    var phase by remember {
        mutableStateOf(if (mode == OfflineDialogMode.ENABLE) OfflinePhase.WARNING else OfflinePhase.WORKING)
    }
    // Only read in FAILED, and the enable result is always written here before the phase becomes
    // FAILED, so this initial value is never shown.
    var failure by remember { mutableStateOf(LoopbackArm.NO_ADB_SERVICE) }
    // Checked once per dialog; remember keeps recompositions from calling Shizuku again.
    val usingShizuku = remember { runCatching { ShizukuBackend.isRunning() }.getOrDefault(false) }

    // Disabling needs no confirmation, so it starts as soon as the dialog opens.
    LaunchedEffect(Unit) {
        if (mode == OfflineDialogMode.DISABLE) {
            // Keyed on Unit, so this runs once per dialog; disable runs off the main thread, and
            // onResult(false) fires before onClose.
            withContext(Dispatchers.IO) { OfflineRecording.disable(context) }
            onResult(false)
            onClose()
        }
    }

    // Success closes itself after a short pause; failure stays until dismissed.
    LaunchedEffect(phase) {
        // Keyed on phase, so the effect restarts on every phase change, and only the move to
        // SUCCESS starts the countdown.
        if (phase == OfflinePhase.SUCCESS) {
            delay(SUCCESS_AUTO_CLOSE_MS)
            onClose()
        }
    }

    AlertDialog(
        // The dialog can't be dismissed while working.
        onDismissRequest = { if (phase != OfflinePhase.WORKING) onClose() },
        title = when (phase) {
            OfflinePhase.WARNING -> {
                { Text(stringResource(R.string.offline_recording_warning_title)) }
            }
            else -> null
        },
        text = {
            when (phase) {
                OfflinePhase.WARNING -> {
                    // The Shizuku note is added after a blank line only when the backend was
                    // running at first composition; otherwise the warning text stands alone.
                    val shizuku = if (usingShizuku) {
                        "\n\n" + stringResource(R.string.offline_recording_warning_shizuku)
                    } else {
                        ""
                    }
                    Text(stringResource(R.string.offline_recording_warning_message) + shizuku)
                }
                OfflinePhase.WORKING -> WorkingRow(
                    if (mode == OfflineDialogMode.ENABLE) R.string.home_whatsnew_offline_enabling
                    else R.string.offline_recording_disabling
                )
                OfflinePhase.SUCCESS -> Text(stringResource(R.string.offline_recording_on))
                // Shows the cause from the last enable attempt, mapped to a string resource by
                // messageRes.
                OfflinePhase.FAILED -> Text(stringResource(failure.messageRes()))
            }
        },
        confirmButton = {
            when (phase) {
                OfflinePhase.WARNING -> {
                    TextButton(onClick = {
                        phase = OfflinePhase.WORKING
                        scope.launch {
                            // The scope comes from rememberCoroutineScope, so this work is tied to
                            // the dialog's composition; enable runs on IO and its LoopbackArm is
                            // both stored and reported.
                            val arm = withContext(Dispatchers.IO) {
                                OfflineRecording.enable(context)
                            }
                            // failure is set before phase so that FAILED renders this attempt's
                            // cause; onResult gets true only for ARMED.
                            failure = arm
                            onResult(arm == LoopbackArm.ARMED)
                            phase = if (arm == LoopbackArm.ARMED) OfflinePhase.SUCCESS
                                    else OfflinePhase.FAILED
                        }
                    }) { Text(stringResource(R.string.offline_recording_confirm)) }
                }
                // SUCCESS also offers Close so the user need not wait out the auto-close.
                OfflinePhase.SUCCESS, OfflinePhase.FAILED -> {
                    TextButton(onClick = onClose) {
                        Text(stringResource(R.string.offline_recording_close))
                    }
                }
                OfflinePhase.WORKING -> { /* no button while working */ }
            }
        },
        dismissButton = {
            if (phase == OfflinePhase.WARNING) {
                TextButton(onClick = onClose) {
                    Text(stringResource(R.string.offline_recording_dismiss))
                }
            }
        }
    )
}

/**
 * Shows a progress spinner beside a label given as a string resource id, used for the WORKING
 * phase in both modes.
 */
@Composable
private fun WorkingRow(textRes: Int) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 20 dp spinner with a 2 dp stroke, kept 12 dp from the label by the spacer below.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(stringResource(textRes))
    }
}

/**
 * The message for each arming outcome.
 *
 * A `when` without a catch-all is the point: adding a cause to [LoopbackArm] stops the build here
 * until this knows what to tell someone to do about it.
 */
private fun LoopbackArm.messageRes(): Int = when (this) {
    // ARMED maps to the same text as the SUCCESS phase, though FAILED is only reached with a
    // result other than ARMED.
    LoopbackArm.ARMED -> R.string.offline_recording_on
    LoopbackArm.NO_ADB_SERVICE -> R.string.offline_failed_no_service
    LoopbackArm.NO_WIFI -> R.string.offline_failed_no_wifi
    LoopbackArm.NEEDS_USB_DEBUGGING -> R.string.offline_failed_needs_usb
    LoopbackArm.NEEDS_WIRELESS_DEBUGGING -> R.string.offline_failed_needs_wd
    LoopbackArm.WIRELESS_DEBUGGING_REFUSED -> R.string.offline_failed_wd_refused
    LoopbackArm.PORT_DID_NOT_COME_UP -> R.string.offline_failed_port
}

/**
 * Three seconds, counted from the moment the phase becomes SUCCESS.
 */
private const val SUCCESS_AUTO_CLOSE_MS = 3_000L
