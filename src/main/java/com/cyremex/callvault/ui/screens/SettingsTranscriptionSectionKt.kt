/*
 * Five composable lambdas supply the pieces of a warning dialog: title and message texts with no
 * receiver, RowScope texts for the cancel and confirm buttons, and a battery icon. Each text
 * resolves its string at composition time.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

/**
 * Helper lambdas used by TranscriptionSection for the transcription warning dialog.
 */
object SettingsTranscriptionSectionKt {
    internal val warningTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.transcription_warning_title))
    }
    internal val warningMessageText: @Composable () -> Unit = {
        Text(stringResource(R.string.transcription_warning_message))
    }
    /**
     * This uses the same resource as the cancel text in SettingsStorageSectionKt, but it is kept
     * as a separate field in this object.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.general_cancel))
    }
    internal val warningConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.transcription_warning_confirm))
    }
    /**
     * A null contentDescription leaves the icon unannounced by accessibility services, so it is
     * treated as decorative.
     */
    internal val batteryIcon: @Composable () -> Unit = {
        Icon(Icons.Default.BatteryChargingFull, contentDescription = null)
    }
}
