package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

/**
 * Holder for the four capture-less composable lambdas used by
 * `SupportDialog`.
 */
public object ComposableSingletonsSupportDialog {
    /** `Text(stringResource(R.string.support_appeal_title))` */
    internal val appealTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.support_appeal_title))
    }

    /** `Text(stringResource(R.string.support_appeal_body))` */
    internal val appealBody: @Composable () -> Unit = {
        Text(stringResource(R.string.support_appeal_body))
    }

    /** `TextButton { Text(stringResource(R.string.support_donate)) }` */
    internal val donateText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.support_donate))
    }

    /** `TextButton { Text(stringResource(R.string.support_not_now)) }` */
    internal val notNowText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.support_not_now))
    }
}
