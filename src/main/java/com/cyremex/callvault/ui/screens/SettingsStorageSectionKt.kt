/*
 * Three composable lambdas render the localized texts of a confirmation dialog: two have a
 * RowScope receiver for button slots, and one has no receiver for a title slot.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

/**
 * Helper lambdas used by StorageSection for the retention confirmation dialog.
 */
object SettingsStorageSectionKt {
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.general_cancel))
    }
    internal val retentionConfirmEnableText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retention_confirm_enable))
    }
    /**
     * Without a RowScope receiver, this fits a plain composable slot, such as a dialog title,
     * rather than button content.
     */
    internal val retentionConfirmTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.retention_confirm_title))
    }
}
