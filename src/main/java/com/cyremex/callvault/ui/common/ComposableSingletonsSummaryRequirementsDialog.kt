package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

/**
 * Holder for the capture-less composable lambdas used by
 * `SummaryRequirementsDialog`: the two `TextButton` labels and the heading.
 */
internal object ComposableSingletonsSummaryRequirementsDialog {
    /** `TextButton { Text(stringResource(R.string.summary_requirements_continue)) }` */
    internal val continueText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.summary_requirements_continue))
    }

    /** `TextButton { Text(stringResource(R.string.summary_requirements_cancel)) }` */
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.summary_requirements_cancel))
    }

    /** `Text(stringResource(R.string.summary_requirements_heading))` */
    internal val headingText: @Composable () -> Unit = {
        Text(stringResource(R.string.summary_requirements_heading))
    }
}
