package com.cyremex.callvault.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R
import com.cyremex.callvault.system.openAppSettings
import com.cyremex.callvault.ui.common.rememberResumeCount

/**
 * The battery checklist: the exemption from battery optimisation, asked for with a tap while it
 * is missing and re-read whenever the screen resumes, and with [showAutoStart] the phone maker's
 * own battery and auto-start settings, reached through the app's settings page.
 */
@Composable
fun BatteryChecklistCard(showAutoStart: Boolean) {
    val context = LocalContext.current
    val resumeCount = rememberResumeCount()
    // Re-read on each resume, so the row turns granted on the way back from the system dialog.
    val exempted = remember(resumeCount) {
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true
    }
    NavigationRow(
        icon = Icons.Filled.BatteryStd,
        title = stringResource(R.string.permission_battery_label),
        subtitle = stringResource(
            if (exempted) R.string.permissions_status_granted else R.string.permission_battery_description,
        ),
        onClick = if (exempted) {
            null
        } else {
            {
                context.startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:${context.packageName}")),
                )
            }
        },
    )
    if (showAutoStart) {
        NavigationRow(
            icon = Icons.Filled.Settings,
            title = stringResource(R.string.cd_open_settings),
            subtitle = stringResource(R.string.permission_battery_oem_hint),
            onClick = { openAppSettings(context) },
        )
    }
}
