package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.ui.common.CvCard

/**
 * Wizard step for updates: whether the app looks for a new version when it opens. The switch
 * writes the same preference as Settings' update row.
 */
@Composable
internal fun UpdatesStep() {
    val context = LocalContext.current
    val prefs = remember { AppPreferences(context) }
    // Local copy, so the switch flips at once; the preference is written with it.
    var enabled by remember { mutableStateOf(prefs.isUpdateCheckEnabled) }
    CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
        SettingsToggleRow(
            title = stringResource(R.string.settings_update_check_label),
            checked = enabled,
            onCheckedChange = {
                enabled = it
                prefs.isUpdateCheckEnabled = it
            },
            icon = Icons.Filled.SystemUpdate,
            subtitle = stringResource(R.string.settings_update_check_description),
        )
    }
}
