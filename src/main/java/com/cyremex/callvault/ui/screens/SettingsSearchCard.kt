/*
 * During search, shows one group's GroupBody inside WithSettingsSearchMatches, which gets the
 * given set of row strings. Every input is fixed in the constructor. invoke is an extension on
 * ColumnScope, so it can only be called from within a Column's content.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.ui.viewmodels.SettingsActions

internal class SettingsSearchCard(
    private val rows: Set<String>,
    private val group: SettingsGroup,
    private val preferences: AppPreferences,
    private val updateTrigger: Int,
    private val actions: SettingsActions,
    private val callbacks: GroupBodyCallbacks,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        WithSettingsSearchMatches(rows) { GroupBody(group, preferences, updateTrigger, actions, callbacks) }
    }
}
