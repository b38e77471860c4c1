/*
 * Renders the transcripts library as one scrolling list, built from grouped page data that the
 * caller supplies and returning every user action through callbacks. TranscriptsScreen lays out
 * the sections in a fixed order: select-all row, search box, empty states, then waiting, working,
 * failed and ready groups. The waitingRows and transcriptRows helpers add the keyed rows for those
 * groups. The only state kept here is whether the import choice sheet is open; the FAB opens it,
 * and a choice closes it before onImport runs. Selection mode swaps the title, back action and
 * toolbar actions, and hides both the FAB and the search box.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import com.cyremex.callvault.R
import com.cyremex.callvault.data.recordings.ImportedRecording
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.transcripts.PageSearch
import com.cyremex.callvault.data.transcripts.TranscriptStatus
import com.cyremex.callvault.data.transcripts.TranscriptsPage
import com.cyremex.callvault.data.transcripts.db.RecordingLabelEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.export.TranscriptFormat
import com.cyremex.callvault.ui.common.CvCard
import com.cyremex.callvault.ui.common.CvPullToRefresh
import com.cyremex.callvault.ui.common.CvScaffold
import com.cyremex.callvault.ui.common.CvSectionHeader
import com.cyremex.callvault.ui.common.RecordingLabel
import com.cyremex.callvault.ui.common.SearchLine
import com.cyremex.callvault.ui.common.TranscribingPillState
import com.cyremex.callvault.ui.common.TranscriptAudio

@Composable
fun TranscriptsScreen(
    groups: TranscriptsPage.Groups,
    recordings: List<RecordingsRepository.RecordingItem>,
    transcribing: TranscribingPillState,
    listState: LazyListState,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    excerpts: Map<String, PageSearch.Excerpt>,
    labels: Map<String, RecordingLabelEntry>,
    onOpenQueue: () -> Unit,
    onOpen: (String) -> Unit,
    onRetry: (String) -> Unit,
    onOpenAudio: (String) -> Unit,
    onShare: (String) -> Unit,
    onSave: (String, TranscriptFormat) -> Unit,
    onDelete: (String) -> Unit,
    onTranscribeAgain: (String) -> Unit = {},
    selection: LibrarySelectionUi,
    onImport: (Boolean) -> Unit,
    importing: Boolean,
    modifier: Modifier = Modifier,
    titleTrailing: (@Composable () -> Unit)? = null,
    isRefreshing: Boolean = false,
    onRefresh: () -> Unit = {},
) {
    // Rows look up their recording by display name. associateBy keeps the last item for a repeated
    // name, and a missing name yields null, which the rows treat as having no audio.
    val recordingsByName = recordings.associateBy { it.displayName }
    // Whether the import choice sheet is showing.
    var pickerOpen by rememberSaveable { mutableStateOf(false) }
    // Both callbacks clear pickerOpen first, so the sheet leaves composition once the user
    // dismisses it or picks an option.
    if (pickerOpen) {
        ImportChoiceSheet(
            onDismiss = { pickerOpen = false },
            onChoose = { transcriptOnly ->
                pickerOpen = false
                onImport(transcriptOnly)
            },
        )
    }
    CvScaffold(
        title = if (selection.active) {
            // The count is passed twice: once to choose the plural form and once as the format
            // argument. For example, 3 selected items picks the "other" form and fills in 3.
            pluralStringResource(R.plurals.home_selected_count, selection.selected.size, selection.selected.size)
        } else {
            stringResource(R.string.home_transcripts_title)
        },
        onBack = if (selection.active) selection.onClear else onBack,
        titleTrailing = if (selection.active) null else titleTrailing,
        actions = if (selection.active) {
            { LibrarySelectionActions(selection) }
        } else {
            {
                IconButton(onClick = onOpenSettings, content = {
                    Icon(Icons.Filled.Settings, stringResource(R.string.transcripts_settings))
                })
            }
        },
        modifier = modifier.fillMaxSize(),
        // FAB only while not selecting; it collapses while the list scrolls.
        floatingActionButton = {
            if (!selection.active) {
                // The FAB shrinks to its icon while the list scrolls and expands again once
                // scrolling stops; ImportFab keeps it expanded during an import.
                ImportFab(
                    importing = importing,
                    expanded = !listState.isScrollInProgress,
                    onClick = { pickerOpen = true },
                )
            }
        },
    ) { padding ->
        CvPullToRefresh(isRefreshing, onRefresh, padding.calculateTopPadding()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                // Extra bottom padding leaves room for the FAB.
                contentPadding = PaddingValues(
                    start = 20.dp,
                    end = 20.dp,
                    top = padding.calculateTopPadding() + 8.dp,
                    bottom = padding.calculateBottomPadding() + 96.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This row comes first so it sits above the search box and the groups while
                // selecting.
                if (selection.active) {
                    item {
                        LibrarySelectAllRow(
                            allSelected = selection.allSelected,
                            someSelected = selection.someSelected,
                            selectedCount = selection.selected.size,
                            onClick = selection.onSelectAll,
                        )
                    }
                }

                // True when the search box holds a query.
                val filtering = query.isNotBlank()

                // The search box is hidden while selecting.
                if (!selection.active && (filtering || !groups.isEmpty)) {
                    item {
                        SearchLine(
                            query = query,
                            onQueryChange = onQueryChange,
                            hint = stringResource(R.string.transcripts_search_hint),
                        )
                    }
                }

                // groups.isEmpty ends the list here; return@LazyColumn skips every section below,
                // including the ready count.
                if (groups.isEmpty) {
                    item {
                        // Both worlds are real: "nothing matched" is not "nothing exists".
                        if (filtering) {
                            LibrarySectionEmpty(
                                title = stringResource(R.string.search_no_matches_title),
                                hint = stringResource(R.string.search_no_matches_hint, query.trim()),
                            )
                        } else {
                            LibrarySectionEmpty(
                                title = stringResource(R.string.home_transcripts_empty_title),
                                hint = stringResource(R.string.home_transcripts_empty_hint),
                            )
                        }
                    }
                    // Leaves only the LazyColumn content lambda, not TranscriptsScreen. Items
                    // already added, such as the search line, stay in place.
                    return@LazyColumn
                }

                // Waiting entries are bare recording names, not transcript entries, so they use
                // waitingRows and get a Transcribe button rather than status text.
                if (groups.waiting.isNotEmpty()) {
                    item { CvSectionHeader(stringResource(R.string.home_waiting_transcript)) }
                    item {
                        CvCard { Text(stringResource(R.string.home_waiting_hint), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }
                    // Retry is passed as the transcribe action, so starting a waiting recording
                    // uses the same callback as retrying a failed one.
                    waitingRows(groups.waiting, recordingsByName, onRetry, onOpenAudio, selection.active)
                }

                if (groups.working.isNotEmpty()) {
                    item {
                        // The queue link shows only while the transcribing pill is not Hidden.
                        QueueHeader(transcribing != TranscribingPillState.Hidden, onOpenQueue)
                    }
                    // onOpen is null, so rows still in progress get no open action. The percentage
                    // comes from the live transcribing state for each name.
                    transcriptRows(
                        entries = groups.working,
                        recordingsByName = recordingsByName,
                        onOpen = null,
                        onRetry = onRetry,
                        onShare = onShare,
                        onSave = onSave,
                        onDelete = onDelete,
                        onTranscribeAgain = onTranscribeAgain,
                        selection = selection,
                        percentFor = { transcribingPercent(transcribing, it) },
                        labels = labels,
                    )
                }

                // Failed rows pass onRetry as onOpen, so tapping the row retries, just like the
                // Retry button.
                if (groups.failed.isNotEmpty()) {
                    item { CvSectionHeader(stringResource(R.string.home_failed_transcript)) }
                    item {
                        CvCard { Text(stringResource(R.string.home_failed_hint), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }
                    transcriptRows(
                        entries = groups.failed,
                        recordingsByName = recordingsByName,
                        onOpen = onRetry,
                        onRetry = onRetry,
                        onShare = onShare,
                        onSave = onSave,
                        onDelete = onDelete,
                        onTranscribeAgain = onTranscribeAgain,
                        selection = selection,
                        percentFor = { 0 },
                        labels = labels,
                    )
                }

                // Once any group is non-empty this count is always shown, even when no transcript
                // is ready yet; it then reads as zero.
                item {
                    Text(
                        text = pluralStringResource(R.plurals.library_transcripts_count, groups.ready.size, groups.ready.size),
                        modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Only ready rows receive search excerpts; the other groups use the empty default.
                transcriptRows(
                    entries = groups.ready,
                    recordingsByName = recordingsByName,
                    onOpen = onOpen,
                    onRetry = onRetry,
                    onShare = onShare,
                    onSave = onSave,
                    onDelete = onDelete,
                    onTranscribeAgain = onTranscribeAgain,
                    selection = selection,
                    percentFor = { 0 },
                    // Search excerpts shown under the matching rows.
                    excerpts = excerpts,
                    labels = labels,
                )

            }
        }
    }
}

// Import button in primary colours; shows a spinner and stays expanded while an import runs.
@Composable
private fun ImportFab(importing: Boolean, expanded: Boolean, onClick: () -> Unit) {
    // onClick is guarded so taps during an import do nothing, and expanded is forced true so the
    // "working" label stays readable.
    ExtendedFloatingActionButton(
        text = { Text(stringResource(if (importing) R.string.transcripts_import_working else R.string.transcripts_import_fab)) },
        icon = {
            if (importing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                // No content description is given here; the text label names the action.
                Icon(Icons.Filled.Add, null)
            }
        },
        onClick = { if (!importing) onClick() },
        expanded = importing || expanded,
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
    )
}

// Lets the user choose, before picking a file, between keeping the audio and
// importing the transcript only.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ImportChoiceSheet(
    onDismiss: () -> Unit,
    onChoose: (transcriptOnly: Boolean) -> Unit,
) {
    // Each option reports its choice through onChoose. Closing the sheet is left to the caller,
    // which clears its open flag in both callbacks.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            text = stringResource(R.string.transcripts_import_title),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 8.dp),
        )
        // false keeps the audio with the import.
        ImportChoiceRow(
            icon = Icons.Filled.LibraryMusic,
            title = stringResource(R.string.import_sheet_keep),
            hint = stringResource(R.string.import_sheet_keep_hint),
            onClick = { onChoose(false) },
        )
        // true imports only the transcript.
        ImportChoiceRow(
            icon = Icons.AutoMirrored.Filled.Notes,
            title = stringResource(R.string.import_sheet_transcript_only),
            hint = stringResource(R.string.import_sheet_transcript_only_hint),
            onClick = { onChoose(true) },
        )
        // Bottom space keeps the last option clear of the sheet's lower edge.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * One tappable option row: a tinted round icon, then a title over a hint.
 */
@Composable
private fun ImportChoiceRow(
    icon: ImageVector,
    title: String,
    hint: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.width(16.dp))
        // weight(1f) lets the text column take the width left after the icon and spacer.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
            Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Section header for transcripts in progress, with an optional link to the queue.
 */
@Composable
private fun QueueHeader(active: Boolean, onOpenQueue: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // The header takes the remaining width so the queue button is pushed to the end of the
        // row.
        CvSectionHeader(stringResource(R.string.transcripts_working_header), modifier = Modifier.weight(1f))
        // The button is only present while active is true; otherwise the header fills the row
        // alone.
        if (active) TextButton(onClick = onOpenQueue, content = { Text(stringResource(R.string.home_queue)) })
        Spacer(Modifier.padding(end = 4.dp))
    }
}

/**
 * Adds one row for each waiting recording name. Names serve as lazy-list keys, and Compose rejects
 * duplicate keys, so names must be unique within the list.
 */
private fun LazyListScope.waitingRows(
    items: List<String>,
    recordingsByName: Map<String, RecordingsRepository.RecordingItem>,
    onTranscribe: (String) -> Unit,
    onOpen: (String) -> Unit,
    selecting: Boolean,
) {
    items(items, key = { it }) { name ->
        val item = recordingsByName[name]
        // No selected state or toggle handler is passed, so waiting rows take part in selection
        // only through the selecting flag.
        LibraryNameRow(
            title = item?.let(RecordingLabel::of) ?: RecordingLabel.forName(name),
            subtitle = item?.displayDate,
            badge = TranscriptAudio.RowBadge.Imported,
            onOpen = { onOpen(name) },
            trailingContent = {
                TextButton(onClick = { onTranscribe(name) }, content = { Text(stringResource(R.string.home_transcribe)) })
            },
            selecting = selecting,
        )
    }
}

/**
 * Adds one row for each transcript entry, keyed by display name, which must be unique within this
 * list. Rows for finished transcripts get a share menu and can be selected; the others show status
 * text and a Retry button.
 */
private fun LazyListScope.transcriptRows(
    entries: List<TranscriptEntry>,
    recordingsByName: Map<String, RecordingsRepository.RecordingItem>,
    onOpen: ((String) -> Unit)?,
    onRetry: (String) -> Unit,
    onShare: (String) -> Unit,
    onSave: (String, TranscriptFormat) -> Unit,
    onDelete: (String) -> Unit,
    onTranscribeAgain: (String) -> Unit = {},
    selection: LibrarySelectionUi,
    percentFor: (String) -> Int,
    excerpts: Map<String, PageSearch.Excerpt> = emptyMap(),
    labels: Map<String, RecordingLabelEntry> = emptyMap(),
) {
    items(entries, key = { it.displayName }) { entry ->
        val item = recordingsByName[entry.displayName]
        // The raw state is mapped to a status, and only DONE counts as ready. That flag decides
        // both whether the row can be selected and which trailing content it shows.
        val status = TranscriptStatus.of(entry.state)
        val ready = status == TranscriptStatus.DONE
        // The title and subtitle take the recording item and the stored label for this name;
        // either may be null.
        LibraryNameRow(
            title = libraryRowTitle(item, labels[entry.displayName], entry.displayName),
            subtitle = libraryRowSubtitle(item, labels[entry.displayName]),
            badge = TranscriptAudio.badgeFor(
                hasAudio = item != null,
                imported = ImportedRecording.isImported(entry.displayName),
            ),
            onOpen = onOpen?.let { { it(entry.displayName) } },
            selecting = selection.active,
            selected = entry.displayName in selection.selected,
            onToggle = if (ready) ({ selection.onToggle(entry.displayName) }) else null,
            excerpt = excerpts[entry.displayName],
            trailingContent = if (ready) {
                {
                    // The share menu also receives the matching recording item, which may be null.
                    TranscriptShareMenu(
                        recordingName = entry.displayName,
                        item = item,
                        onShare = onShare,
                        onSave = onSave,
                        onDelete = onDelete,
                        onTranscribeAgain = onTranscribeAgain,
                    )
                }
            } else {
                {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // percentFor gives the value shown with the status; the working group uses
                        // live progress, while the failed and ready groups pass 0.
                        Text(status.getString(percentFor(entry.displayName)), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        TextButton(onClick = { onRetry(entry.displayName) }, content = { Text(stringResource(R.string.home_retry)) })
                    }
                }
            },
        )
    }
}
