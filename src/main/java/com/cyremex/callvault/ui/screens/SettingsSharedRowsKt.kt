/*
 * Composable lambdas, each rendering one localized resource string as a Text, typed with a
 * RowScope receiver so they fit a button's content slot.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R

/**
 * Shared button texts used by the settings rows ("Export", "Import" and "Close").
 */
object SettingsSharedRowsKt {
    /**
     * Built once with the object, so every caller shares one lambda instance, while stringResource
     * still reads the text at each composition.
     */
    internal val exportButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_export))
    }
    internal val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.general_close))
    }
    internal val importButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_import))
    }
}
