package com.cyremex.callvault.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.cyremex.callvault.R
import com.cyremex.callvault.ui.common.rememberResumeCount
import com.cyremex.callvault.utils.AppLogger

private const val TAG = "CV:PopUpPermission"

/**
 * Handles the "Display over other apps" (`SYSTEM_ALERT_WINDOW`) grant. This is not a
 * manifest runtime permission, so it is granted in Settings rather than through the
 * standard permission dialog.
 *
 *  - The real [Settings.canDrawOverlays] state is rechecked on every lifecycle resume,
 *    through [rememberResumeCount], so a grant or revocation made in Settings while
 *    the app sat in the background is picked up.
 *  - [PopUpPermissionRequest.request] runs [onAllowed] right away when the overlay is
 *    already granted; otherwise it shows a confirmation dialog whose confirm button
 *    opens the overlay settings page.
 *  - [onAllowed] runs once when the user comes back from that Settings page with the
 *    grant in place.
 *
 * Nothing here is persisted.
 */
@Composable
fun rememberPopUpPermissionRequest(
    onAllowed: () -> Unit = {},
): PopUpPermissionRequest {
    val context = LocalContext.current
    var showDialog by remember { mutableStateOf(false) }
    var waitingForSettings by remember { mutableStateOf(false) }

    val resumeCount = rememberResumeCount()
    // Read once per resume instead of on every recomposition. This can be stale until the next
    // resume, which is why request rechecks the live state.
    val granted = remember(resumeCount) { Settings.canDrawOverlays(context) }

    // If the user was just bounced to Settings and has come back granted,
    // deliver onAllowed exactly once through the same resume signal used to
    // recheck the real Settings switch.
    LaunchedEffect(resumeCount) {
        if (waitingForSettings && granted) {
            waitingForSettings = false
            // Cleared before onAllowed runs, so later resumes don't call it again. If the user
            // comes back without granting, the flag stays set and isWaiting stays true until a
            // granted resume or cancel.
            onAllowed()
        }
    }

    if (showDialog) {
        PopUpPermissionDialog(
            onAllow = {
                showDialog = false
                waitingForSettings = true
                openOverlaySettings(context)
            },
            onDismiss = { showDialog = false },
        )
    }

    // Keyed on onAllowed so the callback never keeps an outdated caller lambda. It checks
    // canDrawOverlays directly rather than using granted, which only changes on resume.
    val request = remember(context, onAllowed) {
        {
            if (Settings.canDrawOverlays(context)) {
                onAllowed()
            } else {
                // Real state not granted → ask what the user wants to do.
                showDialog = true
            }
            // Gives the lambda a Unit result so it fits PopUpPermissionRequest.request.
            Unit
        }
    }

    val cancel = remember {
        {
            waitingForSettings = false
            // An assignment is not an expression, so Unit ends the lambda.
            Unit
        }
    }

    return PopUpPermissionRequest(
        request = request,
        cancel = cancel,
        isWaiting = waitingForSettings,
        isGranted = granted,
    )
}

@Composable
private fun PopUpPermissionDialog(
    onAllow: () -> Unit,
    onDismiss: () -> Unit,
) {
    val primary = ButtonDefaults.textButtonColors(
        contentColor = MaterialTheme.colorScheme.primary,
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onAllow, colors = primary) {
                Text(
                    text = stringResource(R.string.permission_overlay_title),
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, colors = primary) {
                Text(text = stringResource(R.string.permission_dialog_dismiss))
            }
        },
        icon = { Icon(imageVector = Icons.Filled.Info, contentDescription = null) },
        title = { Text(text = stringResource(R.string.permission_overlay_title)) },
        text = { Text(text = stringResource(R.string.permission_overlay_rationale)) },
    )
}

private fun openOverlaySettings(context: Context) {
    try {
        // NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (throwable: Throwable) {
        // Any failure to open the page is logged and swallowed. waitingForSettings has already
        // been set by the caller.
        AppLogger.w(TAG, "Could not open the overlay permission page: ${throwable.message}")
    }
}
