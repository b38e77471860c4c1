package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

/**
 * Composable lambdas shared by the settings components.
 */
internal object ComposableSingletonsSettingsComponents {

    /**
     * Label of the button that acknowledges an info dialog.
     */
    internal val gotItButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_info_got_it))
    }
}
