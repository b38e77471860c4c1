package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

/**
 * Composable lambdas shared by the reliability settings rows, used by the dialog that
 * confirms turning USB debugging off.
 */
internal object ComposableSingletonsSettingsReliabilityRows {

    /**
     * USB icon, tinted with the primary color.
     */
    internal val usbIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Usb,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Dialog title (`R.string.usb_debugging_off_warn_title`).
     */
    internal val warnTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.usb_debugging_off_warn_title))
    }

    /**
     * Confirm button label (`R.string.usb_debugging_off_confirm`).
     */
    internal val confirmButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.usb_debugging_off_confirm))
    }

    /**
     * Keep button label (`R.string.usb_debugging_off_keep`).
     */
    internal val keepButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.usb_debugging_off_keep))
    }
}
