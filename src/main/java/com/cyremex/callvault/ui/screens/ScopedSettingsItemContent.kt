/*
 * Renders the settings group at list index i as a card that expands when it equals openGroup.
 * Tapping the card replaces the per-scope open-group map with a fresh copy. The copy stores
 * group.key under scope.name, or an empty string to collapse the group. Assigning a new map
 * instance lets the MutableState see a change, so the screen recomposes.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.ui.viewmodels.SettingsActions

internal class ScopedSettingsItemContent(
    private val items: List<SettingsGroup>,
    private val openGroup: SettingsGroup?,
    private val preferences: AppPreferences,
    private val updateTrigger: Int,
    private val actions: SettingsActions,
    private val openGroups: MutableState<HashMap<String, String>>,
    private val scope: SettingsScope,
    private val callbacks: GroupBodyCallbacks,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val group = items[i]
        // A null openGroup matches no group, so every card stays collapsed.
        val expanded = (openGroup == group)
        val icon = iconOf(group)
        val title = stringResource(titleOf(group))
        // The summary gets expanded, so its text can differ between the open and closed states.
        val summary = com.cyremex.callvault.ui.screens.groupSummaryText(group, preferences, updateTrigger, expanded, actions)
        val explanation = com.cyremex.callvault.ui.screens.groupExplanationText(group, preferences, updateTrigger)
        // Tapping an open group collapses it; tapping a closed one opens it.
        val onToggle = remember(openGroups, scope, expanded, group) {
            { openGroups.value = HashMap(openGroups.value).apply { put(scope.name, if (expanded) "" else group.key) } }
        }
        // The body lambda runs only inside the card, passing the shared callbacks to GroupBody.
        com.cyremex.callvault.ui.screens.SettingsGroupCard(icon, title, summary, expanded, onToggle, explanation) { com.cyremex.callvault.ui.screens.GroupBody(group, preferences, updateTrigger, actions, callbacks) }
    }
}
