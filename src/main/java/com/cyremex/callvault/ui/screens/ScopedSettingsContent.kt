/*
 * Builds one settings screen for a chosen scope, which is either a list of collapsible group cards
 * or, while the search line holds text, a flat set of search results across every group. Search
 * text and the open group per scope survive recreation through rememberSaveable, while the
 * licenses flag lives only in remember. Navigation between groups goes through jumpTo: it stores
 * the group for the target scope, asks the caller to change scope, and bumps a counter that the
 * LaunchedEffect watches to scroll the list. The licenses dialog and the contact picker are
 * composed after the scaffold, so they draw on top of it.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PhoneDisabled
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Summarize
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.ui.common.CvScaffold
import com.cyremex.callvault.ui.common.OemGateNotice
import com.cyremex.callvault.ui.common.SearchLine
import com.cyremex.callvault.ui.viewmodels.ContactPickerState
import com.cyremex.callvault.ui.viewmodels.SettingsActions

@Composable
fun ScopedSettingsContent(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    contactPickerState: ContactPickerState?,
    onBack: () -> Unit,
    onSelectFolder: () -> Unit,
    onSelectDriveFolder: () -> Unit,
    onOpenContactsIncoming: () -> Unit,
    onOpenContactsOutgoing: () -> Unit,
    onConfirmContacts: (Set<String>) -> Unit,
    onDismissContacts: () -> Unit,
    onShareLogs: () -> Unit,
    onSaveLogs: () -> Unit,
    onExportSettings: () -> Unit,
    onImportSettings: () -> Unit,
    scope: SettingsScope,
    onScopeChange: (SettingsScope) -> Unit,
    modifier: Modifier = Modifier
) {
    // Plain remember, unlike the search query, so an open licenses dialog closes after a
    // configuration change.
    var showLicenses by remember { mutableStateOf(false) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    val searched = rememberSettingsSearchTexts()
    // Null while the query is blank: the ordinary sectioned layout is shown.
    val matchedRows = remember(searchQuery, searched) {
        // A query of spaces only counts as blank and gives null; any other text gives the set of
        // matching row ids from the searchable texts.
        if (searchQuery.isBlank()) null else SettingsSearch.matchingRows(searched, searchQuery)
    }
    // Each scope remembers which group it has open (scope name -> group key).
    // An empty key means the user closed every group in that scope.
    val openGroupNames = rememberSaveable { mutableStateOf(HashMap<String, String>()) }
    // The open group is resolved in order. If a key is stored, it is looked up. If nothing is
    // stored yet and the scope has exactly one group, that group opens by default. If a key is
    // stored but the lookup yields null, no group opens and the single-group default does not
    // apply.
    val groups = SettingsGroups.forScope(scope)
    val openGroup = openGroupNames.value[scope.name]?.let { SettingsGroup.fromKey(it) }
        ?: if (openGroupNames.value[scope.name] == null) groups.singleOrNull() else null
    // Bumped on every jump so the list scrolls even when scope and group stay the same.
    val scrollToTop = remember { mutableIntStateOf(0) }
    // The search line always sits above the group cards; in these scopes the mode row does too.
    val leadingItems = 1 + if (scope == SettingsScope.RECORDINGS || scope == SettingsScope.ALL) 1 else 0
    val listState = rememberLazyListState()
    // Keyed on scope and the jump counter, not on openGroup, so tapping a card to open it does not
    // scroll, while every jump does.
    LaunchedEffect(scope, scrollToTop.intValue) {
        // The takeIf guards against a stored group that is not in this scope's list; the list then
        // scrolls to the top instead.
        val index = openGroup?.let { groups.indexOf(it) }?.takeIf { it >= 0 }
        listState.animateScrollToItem(if (index == null) 0 else index + leadingItems)
    }

    // A fresh HashMap is assigned so the state value itself changes and readers recompose; an
    // in-place put would not notify them. Closing stores the empty key.
    fun setOpenGroup(target: SettingsScope, group: SettingsGroup?) {
        openGroupNames.value = HashMap(openGroupNames.value).apply { put(target.name, group?.key ?: "") }
    }

    // The one-line summary of a group card; an open card may say more than a closed one.
    @Composable
    fun summaryOf(group: SettingsGroup, updateTrigger: Int, preferences: AppPreferences): String =
        groupSummaryText(group, preferences, updateTrigger, group == openGroup, actions)

    // Opens the given group in the target scope, switches scope if needed and scrolls to it.
    val jumpTo = { to: SettingsScope, group: SettingsGroup? ->
        if (group != null) setOpenGroup(to, group)
        if (to != scope) onScopeChange(to)
        scrollToTop.intValue += 1
    }

    // The arguments are positional, so their order must match the GroupBodyCallbacks constructor.
    // The last one opens the model-and-language group.
    val callbacks = GroupBodyCallbacks(
        onSelectFolder,
        onSelectDriveFolder,
        onOpenContactsIncoming,
        onOpenContactsOutgoing,
        onShareLogs,
        onSaveLogs,
        onExportSettings,
        onImportSettings,
        { showLicenses = true },
        {
            // When already in ALL, it stays in ALL rather than moving the user to the transcripts
            // scope.
            jumpTo(
                if (scope == SettingsScope.ALL) SettingsScope.ALL else SettingsScope.TRANSCRIPTS,
                SettingsGroup.MODEL_AND_LANGUAGE,
            )
        },
    )

    CvScaffold(
        title = stringResource(titleOf(scope)),
        modifier = modifier.fillMaxSize(),
        onBack = onBack,
    ) { innerPadding ->
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            contentPadding = PaddingValues(
                start = 16.dp,
                end = 16.dp,
                top = innerPadding.calculateTopPadding() + 8.dp,
                bottom = innerPadding.calculateBottomPadding() + 28.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The stable key keeps the same search item, with its state, when the content below it
            // switches between search results and groups.
            item(key = "search") {
                SearchLine(
                    query = searchQuery,
                    onQueryChange = { searchQuery = it },
                    hint = stringResource(R.string.settings_search_hint),
                )
            }
            // The value is copied into a local before the null check, so it is the one passed to
            // the results below.
            val rows = matchedRows
            if (rows != null) {
                // Search mode replaces the sectioned layout.
                settingsSearchResults(
                    rows = rows, query = searchQuery, preferences = preferences,
                    updateTrigger = updateTrigger, actions = actions,
                    callbacks = callbacks,
                )
                // Ending the builder here leaves out the mode row, the group cards and the footer
                // while searching.
                return@LazyColumn
            }
            if (scope == SettingsScope.RECORDINGS || scope == SettingsScope.ALL) {
                // After a mode change the settings are reloaded through the actions.
                item(key = "mode") {
                    Column {
                        PrivilegedModeSubSection(
                            onModeChanged = { actions.refreshSettings() },
                        )
                        OemGateNotice(Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                    }
                }
            }

            // Cards are keyed by group key, and only the card matching openGroup is expanded, so
            // at most one is open at a time.
            items(groups, key = { it.key }) { group ->
                SettingsGroupCard(
                    icon = iconOf(group),
                    title = stringResource(titleOf(group)),
                    summary = summaryOf(group, updateTrigger, preferences),
                    expanded = group == openGroup,
                    // Tapping the open group closes it; any other group opens in its place.
                    onToggle = { setOpenGroup(scope, if (group == openGroup) null else group) },
                ) {
                    GroupBody(
                        group = group,
                        preferences = preferences,
                        updateTrigger = updateTrigger,
                        actions = actions,
                        callbacks = callbacks,
                    )
                }
            }

            // The footer is the last list item and is reached only in the sectioned layout.
            item(key = "footer") {
                Column {
                    SettingsFooterLink(stringResource(R.string.settings_link_share_debug_report)) {
                        // The debug report link always lands on help-and-about inside ALL,
                        // whatever the current scope.
                        jumpTo(SettingsScope.ALL, SettingsGroup.HELP_AND_ABOUT)
                    }
                    if (scope != SettingsScope.ALL) {
                        // Passing a null group leaves ALL's remembered open group as it is and
                        // only switches scope and scrolls.
                        SettingsFooterLink(stringResource(R.string.settings_link_all_settings)) {
                            jumpTo(SettingsScope.ALL, null)
                        }
                    }
                }
            }
        }
    }

    if (showLicenses) {
        LicensesDialog { showLicenses = false }
    }

    // Composed on every pass with the possibly null picker state; confirm and dismiss go straight
    // to the caller.
    SettingsContactPicker(
        state = contactPickerState,
        onConfirmContacts = onConfirmContacts,
        onDismissContacts = onDismissContacts,
    )
}

/**
 * The when has no else branch, so a new scope value will not compile until it gets a title.
 */
private fun titleOf(scope: SettingsScope): Int = when (scope) {
    SettingsScope.RECORDINGS -> R.string.settings_title_recordings
    SettingsScope.TRANSCRIPTS -> R.string.settings_title_transcripts
    SettingsScope.SUMMARIES -> R.string.settings_title_summaries
    SettingsScope.ALL -> R.string.general_settings
}

internal fun titleOf(group: SettingsGroup): Int = when (group) {
    SettingsGroup.CALLS_TO_RECORD -> R.string.settings_group_calls_to_record
    SettingsGroup.CALLS_TO_SKIP -> R.string.settings_group_calls_to_skip
    SettingsGroup.SOUND_AND_NAMES -> R.string.settings_group_sound_and_names
    SettingsGroup.SAVE_AND_SYNC -> R.string.settings_group_save_and_sync
    SettingsGroup.CLEANING_UP -> R.string.settings_group_cleaning_up
    SettingsGroup.CONNECTION -> R.string.settings_group_connection
    SettingsGroup.MODEL_AND_LANGUAGE -> R.string.settings_group_model_and_language
    SettingsGroup.WHEN_TO_TRANSCRIBE -> R.string.settings_group_when_to_transcribe
    // The summaries group reuses the home screen's summaries title instead of a group-specific
    // string.
    SettingsGroup.SUMMARIES -> R.string.home_summaries_title
    SettingsGroup.APP -> R.string.settings_group_app
    SettingsGroup.HELP_AND_ABOUT -> R.string.settings_group_help_and_about
}

internal fun iconOf(group: SettingsGroup): ImageVector = when (group) {
    SettingsGroup.CALLS_TO_RECORD -> Icons.Filled.Call
    SettingsGroup.CALLS_TO_SKIP -> Icons.Filled.PhoneDisabled
    SettingsGroup.SOUND_AND_NAMES -> Icons.Filled.GraphicEq
    SettingsGroup.SAVE_AND_SYNC -> Icons.Filled.Folder
    SettingsGroup.CLEANING_UP -> Icons.Filled.CleaningServices
    SettingsGroup.CONNECTION -> Icons.Filled.Cable
    SettingsGroup.MODEL_AND_LANGUAGE -> Icons.Filled.Translate
    SettingsGroup.WHEN_TO_TRANSCRIBE -> Icons.Filled.Schedule
    SettingsGroup.SUMMARIES -> Icons.Filled.Summarize
    SettingsGroup.APP -> Icons.Filled.Tune
    SettingsGroup.HELP_AND_ABOUT -> Icons.AutoMirrored.Filled.HelpOutline
}

/**
 * Search mode: every group that holds a matching row is shown as an expanded card
 * with its match count; the remaining groups follow as dimmed, inert cards.
 */
private fun LazyListScope.settingsSearchResults(
    rows: Set<String>,
    query: String,
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
    callbacks: GroupBodyCallbacks,
) {
    // Search always covers the ALL scope's groups, whatever scope is shown. The partition keeps
    // that list's order in both halves.
    val (matched, misses) = SettingsGroups.forScope(SettingsScope.ALL).partition { group ->
        SettingsGroups.rowsOf(group).any { it in rows }
    }
    // The trimmed query is echoed back. The dimmed cards still follow below this message.
    if (matched.isEmpty()) {
        item(key = "search-none") {
            Text(
                stringResource(R.string.settings_search_none, query.trim()),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // The hit- and miss- prefixes keep these keys apart from the plain group keys of the sectioned
    // layout.
    items(matched, key = { "hit-" + it.key }) { group ->
        val switches = remember(updateTrigger, rows) { SettingsFolds.Switches.of(preferences) }
        // The count covers only matched rows that the fold switches leave shown. For example, with
        // three matched rows and one folded away, the card reads as two matches.
        val hits = SettingsFolds.shownRows(
            SettingsGroups.rowsOf(group).filter { it in rows }.toSet(),
            switches,
        ).size
        // Search cards ignore taps and stay expanded.
        SettingsGroupCard(
            icon = iconOf(group),
            title = stringResource(titleOf(group)),
            summary = pluralStringResource(R.plurals.settings_search_matches, hits, hits),
            expanded = true,
            onToggle = {},
        ) {
            // Only the matching rows of the body are composed.
            WithSettingsSearchMatches(rows) {
                GroupBody(
                    group = group,
                    preferences = preferences,
                    updateTrigger = updateTrigger,
                    actions = actions,
                    callbacks = callbacks,
                )
            }
        }
    }
    items(misses, key = { "miss-" + it.key }) { group ->
        Box(modifier = Modifier.alpha(0.45f)) {
            SettingsGroupCard(
                icon = iconOf(group),
                title = stringResource(titleOf(group)),
                summary = stringResource(R.string.settings_search_no_matches),
                expanded = false,
                onToggle = {},
            ) {}
        }
    }
}
