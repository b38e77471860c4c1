/*
 * Renders the summaries library page as one scrolling list: an optional select-all row, a search
 * line, then an in-progress group, a failed group and the ready group under its count. The screen
 * keeps no state of its own. Groups, recordings, labels, excerpts and selection come in as
 * parameters, and each user action leaves through a callback. SummariesScreen lays out the
 * sections, summaryRows adds keyed rows for the failed and ready groups, and every entry is drawn
 * by SummaryRow, which works out the title, subtitle and audio badge before passing them to
 * LibraryNameRow. Selection mode swaps the title, the back action and the toolbar actions.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.recordings.ImportedRecording
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.transcripts.LibraryRowActions
import com.cyremex.callvault.data.transcripts.PageSearch
import com.cyremex.callvault.data.transcripts.SummariesPage
import com.cyremex.callvault.data.transcripts.db.RecordingLabelEntry
import com.cyremex.callvault.data.transcripts.export.TranscriptFormat
import com.cyremex.callvault.ui.common.CvPullToRefresh
import com.cyremex.callvault.ui.common.CvScaffold
import com.cyremex.callvault.ui.common.CvSectionHeader
import com.cyremex.callvault.ui.common.SearchLine
import com.cyremex.callvault.ui.common.TranscriptAudio
import com.cyremex.callvault.ui.common.WorkProgressRing

/**
 * Entries are matched to recordings only by display name. If two recordings share a name,
 * associateBy keeps the last one, so entries with that name all resolve to it.
 */
@Composable
fun SummariesScreen(
    groups: SummariesPage.Groups,
    recordings: List<RecordingsRepository.RecordingItem>,
    listState: LazyListState,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    excerpts: Map<String, PageSearch.Excerpt>,
    labels: Map<String, RecordingLabelEntry>,
    onOpen: (String) -> Unit,
    onShare: (String) -> Unit,
    onSave: (String, TranscriptFormat) -> Unit,
    onDelete: (String) -> Unit,
    selection: LibrarySelectionUi,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
    titleTrailing: (@Composable () -> Unit)? = null,
    isRefreshing: Boolean = false,
    onRefresh: () -> Unit = {}
) {
    // Recordings by display name, for the audio badge and the row title/subtitle.
    val byName = recordings.associateBy { it.displayName }

    CvScaffold(
        title = if (selection.active) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument. With 3 selected, the plural form for 3 is formatted with 3.
            pluralStringResource(R.plurals.home_selected_count, selection.selected.size, selection.selected.size)
        } else {
            stringResource(R.string.home_summaries_title)
        },
        modifier = modifier.fillMaxSize(),
        onBack = if (selection.active) selection.onClear else onBack,
        titleTrailing = if (selection.active) null else titleTrailing,
        actions = {
            if (selection.active) {
                // While selecting, the selection actions take the place of the settings button,
                // and back clears the selection instead of leaving the page.
                LibrarySelectionActions(selection)
            } else {
                IconButton(onClick = onOpenSettings) {
                    Icon(
                        painter = painterResource(R.drawable.ic_cv_settings),
                        contentDescription = stringResource(R.string.cd_open_settings),
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
    ) { padding ->
        CvPullToRefresh(
            refreshing = isRefreshing,
            onRefresh = onRefresh,
            topPadding = padding.calculateTopPadding()
        ) { LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                start = 20.dp,
                top = padding.calculateTopPadding() + 8.dp,
                end = 20.dp,
                bottom = padding.calculateBottomPadding() + 28.dp
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Both allSelected and someSelected are passed so the row can show a partial state
            // when only some entries are picked.
            if (selection.active) {
                item { LibrarySelectAllRow(selection.allSelected, selection.someSelected, selection.selected.size, selection.onSelectAll) }
            }
            // A query of only spaces is treated as no search, so the empty-page text below is used
            // instead of the no-matches text.
            val searching = query.isNotBlank()
            // While searching, the search line stays visible even when nothing matched, so the
            // query can still be edited.
            if (!selection.active && (searching || !groups.isEmpty)) {
                // Hidden in selection mode and on an unfiltered empty page.
                item { SearchLine(query, onQueryChange, stringResource(R.string.summaries_search_hint)) }
            }
            if (groups.isEmpty) {
                item {
                    if (searching) {
                        // The hint shows the trimmed query, so leading and trailing spaces typed
                        // by the user do not appear in it.
                        LibrarySectionEmpty(
                            title = stringResource(R.string.search_no_matches_title),
                            hint = stringResource(R.string.search_no_matches_hint, query.trim())
                        )
                    } else {
                        LibrarySectionEmpty(
                            title = stringResource(R.string.home_summaries_empty_title),
                            hint = stringResource(R.string.home_summaries_empty_hint)
                        )
                    }
                }
                // Ending the content lambda here skips the working, failed and ready sections and
                // the count label. For example, empty groups with query "x" give a list of only
                // the search line and the no-matches item.
                return@LazyColumn
            }
            // In-progress group: a header with the stop action, then one row per file.
            if (groups.working.isNotEmpty()) {
                // The stop action sits in this header, so it only appears while at least one file
                // is being worked on.
                item { WorkingHeader(onStop = onStop) }
                // Working rows are keyed apart from ready rows of the same name.
                items(groups.working, key = { "working:${it.displayName}" }, contentType = { null }) { working ->
                    SummaryRow(
                        displayName = working.displayName,
                        item = byName[working.displayName],
                        onOpen = null,
                        cached = labels[working.displayName],
                        trailing = { WorkProgressRing(working.percent) },
                        selectionMode = selection.active,
                    )
                }
            }
            // Failed group: informational rows without a row menu.
            if (groups.failed.isNotEmpty()) {
                // This adds a gap on top of the 10 dp list spacing to set the failed group apart
                // from the rows above it.
                item { Spacer(Modifier.height(8.dp)) }
                item {
                    CvSectionHeader(
                        title = stringResource(R.string.summaries_failed_header),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Failed rows get no selection and an empty menu. Their toggle is therefore null,
                // selected is always false and no trailing menu is drawn, but tapping still opens
                // them. Excerpts are not passed, so these rows never show a search excerpt.
                summaryRows(
                    items = groups.failed,
                    byName = byName,
                    onOpen = onOpen,
                    menu = LibraryRowActions.NONE,
                    onShare = onShare,
                    onSave = onSave,
                    onDelete = onDelete,
                    selection = null,
                    selectionMode = selection.active,
                    labels = labels,
                )
            }
            // The count covers only ready entries; working and failed rows are not included.
            item {
                Text(
                    text = pluralStringResource(R.plurals.library_summaries_count, groups.ready.size, groups.ready.size),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 2.dp)
                )
            }
            // Only the ready group receives the selection and the search excerpts, so these are
            // the only rows that can be toggled or show a match excerpt.
            summaryRows(
                items = groups.ready,
                byName = byName,
                onOpen = onOpen,
                menu = LibraryRowActions.forStoredSummary(),
                onShare = onShare,
                onSave = onSave,
                onDelete = onDelete,
                selection = selection,
                selectionMode = selection.active,
                excerpts = excerpts,
                labels = labels,
            )
        } }
    }
}

/** Header of the in-progress group: the title on the left, the stop action on the right. */
@Composable
private fun WorkingHeader(onStop: () -> Unit) {
    // The header takes weight 1f, so it fills the width the stop button leaves and pushes the
    // button to the end of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        CvSectionHeader(
            title = stringResource(R.string.summaries_working_header),
            modifier = Modifier.weight(1f)
        )
        TextButton(onClick = onStop) {
            Text(
                text = stringResource(R.string.summaries_stop_generation),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelLarge
            )
        }
        // Adds a small gap after the stop button at the end of the row.
        Spacer(Modifier.padding(end = 4.dp))
    }

}

/** One library row: title and subtitle from the recording and its label, the
 *  audio badge (imported or not), an optional trailing slot and search excerpt. */
@Composable
private fun SummaryRow(
    displayName: String,
    item: RecordingsRepository.RecordingItem?,
    onOpen: (() -> Unit)?,
    cached: RecordingLabelEntry? = null,
    trailing: (@Composable () -> Unit)? = null,
    selectionMode: Boolean = false,
    selected: Boolean = false,
    onToggleSelected: (() -> Unit)? = null,
    excerpt: PageSearch.Excerpt? = null,
) {
    // The badge depends on whether a recording with this display name was found and whether that
    // name counts as imported. Title and subtitle fall back on the cached label and then on the
    // display name when no recording matched.
    LibraryNameRow(
        libraryRowTitle(item, cached, displayName),
        libraryRowSubtitle(item, cached),
        TranscriptAudio.badgeFor(item != null, ImportedRecording.isImported(displayName)),
        onOpen,
        trailing,
        selectionMode,
        selected,
        onToggleSelected,
        excerpt
    )
}

/** Rows keyed by display name; the row menu is shown unless [menu] is empty. */
private fun LazyListScope.summaryRows(
    items: List<String>,
    byName: Map<String, RecordingsRepository.RecordingItem>,
    onOpen: (String) -> Unit,
    menu: LibraryRowActions.Menu,
    onShare: (String) -> Unit,
    onSave: (String, TranscriptFormat) -> Unit,
    onDelete: (String) -> Unit,
    selection: LibrarySelectionUi?,
    selectionMode: Boolean,
    excerpts: Map<String, PageSearch.Excerpt> = emptyMap(),
    labels: Map<String, RecordingLabelEntry> = emptyMap()
) = items(items, key = { it }) { displayName ->
    val r = byName[displayName]
    // The label and excerpt are looked up by the same display name used for the row key. A missing
    // entry gives null, and the row then goes without it.
    val lbl = labels[displayName]
    val excerpt = excerpts[displayName]
    // Comparing with true turns a null selection into false, so failed rows are never shown as
    // selected.
    val selected = selection?.selected?.contains(displayName) == true
    // Remembering the lambda keyed on selection and displayName keeps the same instance across
    // recompositions until either changes. A null selection gives no toggle at all.
    val toggle = if (selection == null) null else remember(selection, displayName) { { selection.onToggle(displayName) } }
    // Unlike working rows, these rows always get an open callback, bound to their own display
    // name.
    SummaryRow(
        displayName = displayName,
        item = r,
        onOpen = remember(onOpen, displayName) { { onOpen(displayName) } },
        cached = lbl,
        trailing = if (menu.isEmpty) null else ({
            // Each menu callback is remembered per display name and closes over it, so the menu
            // reports which entry was shared, saved or deleted. The save formats offered are the
            // ones for the Summaries page.
            LibraryRowMenu(
                menu,
                LibraryRowActions.formatsFor(LibraryRowActions.Page.Summaries),
                remember(onShare, displayName) { { onShare(displayName) } },
                remember(onSave, displayName) { { format: TranscriptFormat -> onSave(displayName, format) } },
                remember(onDelete, displayName) { { onDelete(displayName) } }
            )
        }),
        selectionMode = selectionMode,
        selected = selected,
        onToggleSelected = toggle,
        excerpt = excerpt,
    )
}
