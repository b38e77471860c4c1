/*
 * Provides one reusable label that shows the general cancel string.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

/**
 * The RowScope receiver matches a button content slot, so it can be passed straight to a dialog's
 * cancel button.
 */
internal val cancelTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.general_cancel))
}
