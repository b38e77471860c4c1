/*
 * Holds composable lambdas that each render one string resource or icon. Being top-level
 * properties of an object, each lambda is built once and the same instance is handed to every
 * caller.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

/**
 * Composable lambdas shared by the about/debug settings section, created once instead of on
 * every recomposition.
 */
internal object ComposableSingletonsSettingsAboutDebugSection {

    /**
     * stringResource resolves during composition, so the text follows the current locale and
     * configuration.
     */
    internal val deleteLogTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_debug_log_delete_title))
    }

    internal val deleteLogMessage: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_debug_log_delete_message))
    }

    /**
     * The RowScope receiver lets this fit a button content slot, though the body never uses the
     * scope.
     */
    internal val deleteLogButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_debug_log_delete))
    }

    internal val cancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.general_cancel))
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and screen readers announce it as
     * close.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.general_close),
        )
    }
}
