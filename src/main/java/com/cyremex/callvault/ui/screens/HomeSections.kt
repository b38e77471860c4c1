/*
 * Composables for the home screen's four sections: the Hub, Recordings, Transcripts and Summaries.
 * Each section takes the HomeUiState its caller hands in, collects whatever extra flows it needs
 * (library counts and labels, WorkManager infos, page searches) and reports user actions back
 * through callbacks or HomeViewModel. Selection is not held here: each section reads its own set
 * from LibrarySelection for its HomeSection, packs the handlers into a LibrarySelectionUi, and
 * sends every change out as a new LibrarySelection through onSelectionChange. Transcript and
 * summary deletes go through a confirmDelete state, then a confirm dialog, then deleteSelected
 * launched from the composition's coroutine scope after the selection is cleared.
 */
package com.cyremex.callvault.ui.screens

import android.net.Uri
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.cyremex.callvault.R
import com.cyremex.callvault.data.RecordingState
import com.cyremex.callvault.data.calls.CallHistory
import com.cyremex.callvault.data.health.FailureReason
import com.cyremex.callvault.data.health.SetupHealth
import com.cyremex.callvault.data.recordings.RecordingDirection
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.share.SharePart
import com.cyremex.callvault.data.transcripts.LibraryCounts
import com.cyremex.callvault.data.transcripts.LibraryLabels
import com.cyremex.callvault.data.transcripts.LibraryRowActions
import com.cyremex.callvault.data.transcripts.PageSearch
import com.cyremex.callvault.data.transcripts.SummariesPage
import com.cyremex.callvault.data.transcripts.TranscriptRepository
import com.cyremex.callvault.data.transcripts.TranscriptsPage
import com.cyremex.callvault.data.transcripts.export.TranscriptFormat
import com.cyremex.callvault.integrations.adb.ShellGrantGate
import com.cyremex.callvault.system.openOriginalProjectRepo
import com.cyremex.callvault.ui.common.CvCard
import com.cyremex.callvault.ui.common.CvPullToRefresh
import com.cyremex.callvault.ui.common.CvScaffold
import com.cyremex.callvault.ui.common.CvSectionHeader
import com.cyremex.callvault.ui.common.CvStatusPill
import com.cyremex.callvault.ui.common.CvTone
import com.cyremex.callvault.ui.common.ListPlayback
import com.cyremex.callvault.ui.common.ListSeekBar
import com.cyremex.callvault.ui.common.OemGateNotice
import com.cyremex.callvault.ui.common.RecordingLabel
import com.cyremex.callvault.ui.common.TranscribingPill
import com.cyremex.callvault.ui.common.TranscribingSheet
import com.cyremex.callvault.ui.common.TranscriptTimestamp
import com.cyremex.callvault.ui.common.rememberTranscribingPillState
import com.cyremex.callvault.ui.navigation.HomeSection
import com.cyremex.callvault.ui.navigation.LibrarySelection
import com.cyremex.callvault.ui.viewmodels.HomeViewModel
import com.cyremex.callvault.ui.viewmodels.HomeViewModel.HomeStatus
import com.cyremex.callvault.ui.viewmodels.HomeViewModel.HomeUiState
import com.cyremex.callvault.ui.viewmodels.RecordingPlaybackController
import com.cyremex.callvault.ui.viewmodels.setRecordingState
import kotlinx.coroutines.launch

// ── Hub ─────────────────────────────────────────────────────────────────────────

/**
 * The Hub: the update banner, the recorder's status with the recording switch, the setup
 * health, and the doors to the library's three sections.
 */
@Composable
internal fun HubSection(
    state: HomeUiState,
    uiState: State<HomeUiState>,
    model: HomeViewModel,
    onOpenSection: (HomeSection) -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The context is the remember key for each flow below, so a new context builds new flows
    // instead of reusing ones made from the old context.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both counts start at 0 and show that in the library doors until each flow's first emission
    // arrives.
    val transcribed by remember(context) { LibraryCounts.transcribed(context) }.collectAsState(initial = 0)
    val summarised by remember(context) { LibraryCounts.summarised(context) }.collectAsState(initial = 0)
    // The same pill state feeds the title's TranscribingPill and the TranscribingSheet below, so
    // both show the same queue.
    val pill by rememberTranscribingPillState()
    // queueOpen uses plain remember and resets on a configuration change; whatsNew uses
    // rememberSaveable, so an open dialog is restored.
    var queueOpen by remember { mutableStateOf(false) }
    var whatsNew by rememberSaveable { mutableStateOf(false) }
    // Runs once when the Hub enters composition. It only ever sets whatsNew to true, so a false
    // result from takeWhatsNew leaves a dialog that was restored by rememberSaveable still open.
    LaunchedEffect(Unit) { if (takeWhatsNew(model)) whatsNew = true }
    // While a re-grant is needed, the phone maker's block on it (if any) is explained.
    val gate by produceState<ShellGrantGate.OemGate?>(null, state.status) { grantBlockedBy(uiState, context) }

    // Tapping the transcribing pill in the title opens the queue sheet; the action icon opens
    // settings.
    CvScaffold(
        title = stringResource(R.string.app_name),
        titleTrailing = { TranscribingPill(pill) { queueOpen = true } },
        actions = { IconButton(onClick = onOpenSettings, content = openSettingsIcon) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 20.dp,
                end = 20.dp,
                top = padding.calculateTopPadding() + 8.dp,
                bottom = padding.calculateBottomPadding() + 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The banner appears only while availableUpdateTag is non-null; its button hands the
            // context to openOriginalProjectRepo.
            if (state.availableUpdateTag != null) {
                item { UpdateBanner(state) { openOriginalProjectRepo(context) } }
            }
            item {
                // The switch's new value maps true to ACTIVE and false to STOPPED. The change runs
                // in a coroutine from rememberCoroutineScope, so it is cancelled if the Hub leaves
                // composition before it finishes. needsShizuku only picks the mode badge in the
                // card.
                HeroCard(state, model.preferences.privilegedMode.needsShizuku) { on ->
                    scope.launch {
                        model.setRecordingState(context.applicationContext, if (on) RecordingState.ACTIVE else RecordingState.STOPPED)
                    }
                }
            }
            // gate comes from produceState, which reruns grantBlockedBy each time state.status
            // changes; the notice shows while it holds a non-null OemGate.
            if (gate != null) item { OemGateNotice() }
            // The health card sits right under the recorder's status, above the library doors.
            item { HealthCard(state.setupHealth) }
            item { CvSectionHeader(stringResource(R.string.home_hub_library_title)) }
            item {
                // The recordings count comes from state.recordings.size, while the transcript and
                // summary counts below come from the LibraryCounts flows.
                LibraryDoor(
                    Icons.Filled.GraphicEq,
                    stringResource(R.string.home_recordings_title),
                    stringResource(R.string.home_hub_recordings_body),
                    stringResource(R.string.home_recordings_count, state.recordings.size),
                ) { onOpenSection(HomeSection.Recordings) }
            }
            // Opens the Transcripts section; its count is the transcribed flow collected above.
            item {
                LibraryDoor(
                    Icons.AutoMirrored.Filled.Notes,
                    stringResource(R.string.home_transcripts_title),
                    stringResource(R.string.home_hub_transcripts_body),
                    stringResource(R.string.home_transcripts_count, transcribed),
                ) { onOpenSection(HomeSection.Transcripts) }
            }
            // Opens the Summaries section; its count is the summarised flow collected above.
            item {
                LibraryDoor(
                    Icons.Filled.AutoAwesome,
                    stringResource(R.string.home_summaries_title),
                    stringResource(R.string.home_hub_summaries_body),
                    stringResource(R.string.home_summaries_count, summarised),
                ) { onOpenSection(HomeSection.Summaries) }
            }
            // Lets the user open the what's-new dialog by hand, whatever takeWhatsNew returned.
            item {
                TextButton(onClick = { whatsNew = true }) { Text(stringResource(R.string.home_whatsnew_title)) }
            }
        }
    }

    // Both dismissing the sheet and stopping the queue close it by clearing queueOpen.
    if (queueOpen) {
        TranscribingSheet(pill, state.recordings, onDismiss = { queueOpen = false }, onStopped = { queueOpen = false })
    }
    // OK just closes the dialog; the second button closes it and then opens settings, in that
    // order, so the dialog is gone by the time settings are shown.
    if (whatsNew) {
        AlertDialog(
            onDismissRequest = { whatsNew = false },
            title = whatsNewTitle,
            text = whatsNewContent,
            confirmButton = { TextButton(onClick = { whatsNew = false }, content = whatsNewOkLabel) },
            dismissButton = {
                TextButton(onClick = { whatsNew = false; onOpenSettings() }, content = whatsNewSettingsLabel)
            },
        )
    }
}

/** A newer release is out: its banner, with the install's progress while one runs. */
@Composable
private fun UpdateBanner(state: HomeUiState, onUpdate: () -> Unit) {
    // The title appends " · " and the tag when a tag is set, so a tag T gives "title · T", and
    // with no tag orEmpty adds nothing.
    CvCard(containerColor = MaterialTheme.colorScheme.primaryContainer) {
        Text(
            stringResource(R.string.home_update_banner_title) + (state.availableUpdateTag?.let { " · $it" }.orEmpty()),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // Case order matters: an install with progress 42 reads as downloading; an install whose
        // progress is outside 0..99 (for example 100 or a negative value) reads as installing;
        // with no install running, the plain banner text shows.
        val text = when {
            state.installInProgress && state.installProgressPercent in 0..99 -> stringResource(R.string.home_update_banner_downloading)
            state.installInProgress -> stringResource(R.string.home_update_banner_installing)
            else -> stringResource(R.string.home_update_banner_text)
        }
        Text(text, style = MaterialTheme.typography.bodyMedium)
        // The update button is hidden while an install runs, so it cannot be pressed again until
        // the install ends.
        if (!state.installInProgress) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Button(onClick = onUpdate, content = updateBannerButtonLabel)
            }
        }
    }
}

/** The status pill's words and tone for each [HomeStatus]. */
private fun pillOf(status: HomeStatus): Pair<Int, CvTone> = when (status) {
    // The when is exhaustive over HomeStatus with no else, so a new status will not compile until
    // it is given a pill. READY is the only success tone; STARTING and STOPPED are neutral; the
    // rest are warnings.
    HomeStatus.READY -> R.string.home_hero_pill_ready to CvTone.Success
    HomeStatus.STARTING -> R.string.home_hero_pill_starting to CvTone.Neutral
    HomeStatus.STOPPED -> R.string.home_hero_pill_stopped to CvTone.Neutral
    HomeStatus.NO_FOLDER -> R.string.home_hero_pill_no_folder to CvTone.Warning
    // NOT_PAIRED and PAIRING_LOST share one pill text and tone; textsOf below still gives each its
    // own title and suggestion.
    HomeStatus.NOT_PAIRED, HomeStatus.PAIRING_LOST -> R.string.home_hero_pill_not_paired to CvTone.Warning
    HomeStatus.DEV_OPTIONS_OFF -> R.string.home_hero_pill_dev_options_off to CvTone.Warning
    HomeStatus.SHIZUKU_NEEDED -> R.string.home_hero_pill_shizuku to CvTone.Warning
    HomeStatus.RECOVERY_STUCK -> R.string.home_hero_pill_recovery_stuck to CvTone.Warning
    // A needed re-grant after an update is shown as a warning, like the other states that keep
    // recording from working.
    HomeStatus.UPDATE_REGRANT_NEEDED -> R.string.home_hero_pill_update_regrant to CvTone.Warning
}

/** The title and suggestion of each [HomeStatus]. */
private fun textsOf(status: HomeStatus): Pair<Int, Int> = when (status) {
    // Each status maps to a title resource and a suggestion resource, read in that order by
    // HeroCard's destructuring.
    HomeStatus.READY -> R.string.home_status_ready_title to R.string.home_status_ready_suggestion
    // STARTING reuses the readiness notification's title and text rather than home-screen strings
    // of its own.
    HomeStatus.STARTING -> R.string.notif_readiness_starting_title to R.string.notif_readiness_starting_text
    HomeStatus.STOPPED -> R.string.home_status_stopped_title to R.string.home_status_stopped_suggestion
    HomeStatus.NO_FOLDER -> R.string.home_status_no_folder_title to R.string.home_status_no_folder_suggestion
    HomeStatus.NOT_PAIRED -> R.string.home_status_not_paired_title to R.string.home_status_not_paired_suggestion
    // Unlike the pill, PAIRING_LOST gets its own title and suggestion here, apart from NOT_PAIRED.
    HomeStatus.PAIRING_LOST -> R.string.home_status_pairing_lost_title to R.string.home_status_pairing_lost_suggestion
    HomeStatus.DEV_OPTIONS_OFF -> R.string.home_status_dev_options_off_title to R.string.home_status_dev_options_off_suggestion
    HomeStatus.SHIZUKU_NEEDED -> R.string.home_status_shizuku_title to R.string.home_status_shizuku_suggestion
    HomeStatus.RECOVERY_STUCK -> R.string.home_status_recovery_stuck_title to R.string.home_status_recovery_stuck_suggestion
    // As with pillOf, the when has no else, so each new HomeStatus must be added here too.
    HomeStatus.UPDATE_REGRANT_NEEDED -> R.string.home_status_update_regrant_title to R.string.home_status_update_regrant_suggestion
}

/** The recorder's status, and the master switch that turns recording on and off. */
@Composable
private fun HeroCard(state: HomeUiState, shizuku: Boolean, onSwitch: (Boolean) -> Unit) {
    // The pill's words are built by a format string from the status word and the mode badge, so
    // they read as the status plus the mode.
    val (pill, tone) = pillOf(state.status)
    val (title, suggestion) = textsOf(state.status)
    val mode = stringResource(if (shizuku) R.string.home_mode_badge_shizuku else R.string.home_mode_badge_standalone)
    // The switch is checked only for ACTIVE; any other recording state shows it off, and flipping
    // it then sends true.
    val on = state.recordingState == RecordingState.ACTIVE
    CvCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The pill's tone comes from pillOf, so its colour follows the status while its
                // text also names the mode.
                CvStatusPill(stringResource(R.string.home_hero_pill_with_mode, stringResource(pill), mode), tone)
                Text(stringResource(title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(stringResource(suggestion), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The label names what toggling would do: with recording on it reads as stop, with it
            // off as start. It is set as the switch's content description for screen readers.
            val switchLabel = stringResource(if (on) R.string.home_recording_stop else R.string.home_recording_start)
            // The switch keeps no state of its own: onCheckedChange passes the new value straight
            // to onSwitch, and checked follows state.recordingState once the view model's state
            // changes.
            Switch(
                checked = on,
                onCheckedChange = onSwitch,
                modifier = Modifier.semantics { contentDescription = switchLabel },
            )
        }
    }
}

/** What is known about the last captures: verified, failed, or a call that was not recorded. */
@Composable
private fun HealthCard(health: SetupHealth) {
    // Each health case yields its text and tone. A call that was not recorded uses its label in
    // the message when the label is non-null, otherwise the unnamed variant; only Verified gets
    // the success tone, and Unverified is neutral.
    val (text, tone) = when (health) {
        SetupHealth.Unverified -> stringResource(R.string.home_health_unverified) to CvTone.Neutral
        SetupHealth.SetupChanged -> stringResource(R.string.home_health_setup_changed) to CvTone.Warning
        is SetupHealth.Verified -> {
            // ago is measured at composition time, so the text updates only when the card
            // recomposes. An atMillis in the future gives a negative ago, which is under a minute
            // and reads as just now.
            val ago = System.currentTimeMillis() - health.atMillis
            // For example, a verify 30 s ago shows the just-now text, while one 5 minutes ago
            // shows DateUtils' relative span for atMillis after " · ".
            val whenText = if (ago < DateUtils.MINUTE_IN_MILLIS) {
                stringResource(R.string.home_health_verified_just_now)
            } else {
                DateUtils.getRelativeTimeSpanString(health.atMillis).toString()
            }
            stringResource(R.string.home_health_verified) + " · " + whenText to CvTone.Success
        }
        is SetupHealth.Failed -> stringResource(
            when (health.reason) {
                // Each FailureReason maps to its own message, and every failure shares the warning
                // tone.
                FailureReason.EMPTY_FILE -> R.string.home_health_failed_empty
                FailureReason.NO_AUDIO -> R.string.home_health_failed_no_audio
                FailureReason.DAEMON_DIED -> R.string.home_health_failed_daemon
                FailureReason.ONE_SIDED -> R.string.home_health_failed_one_sided
                FailureReason.CUT_OFF -> R.string.home_health_failed_cut_off
            },
        ) to CvTone.Warning
        is SetupHealth.CallNotRecorded -> (
            health.label?.let { stringResource(R.string.home_health_call_not_recorded, it) }
                ?: stringResource(R.string.home_health_call_not_recorded_unnamed)
            ) to CvTone.Warning
    }
    // The health text sits next to a status pill in one row.
    CvCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The pill's word is the same fixed status label in each case; only its tone changes
            // with the health.
            CvStatusPill(stringResource(R.string.home_hero_status_label), tone)
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A door to one of the library's sections, with how much it holds. */
@Composable
private fun LibraryDoor(icon: ImageVector, title: String, body: String, count: String, onClick: () -> Unit) {
    // The whole card is the click target; the icon has no content description because the title
    // beside it already names the door.
    CvCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The icon is tinted with the theme's primary colour.
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(body, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // count arrives already formatted by the caller's string resource.
            Text(count, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// ── Recordings ──────────────────────────────────────────────────────────────────

/**
 * The Recordings section: the filter and sort chips, then the recordings woven into the call
 * log (or, with a recording-only filter or another order, the recordings alone). Rows play in
 * place; a long press starts selecting, for sharing or deleting several at once.
 */
@Composable
internal fun RecordingsSection(
    state: HomeUiState,
    uiState: State<HomeUiState>,
    playback: RecordingPlaybackController.PlaybackState,
    model: HomeViewModel,
    selection: LibrarySelection,
    onSelectionChange: (LibrarySelection) -> Unit,
    actions: HomeActions,
    onBulkDelete: (List<RecordingsRepository.RecordingItem>) -> Unit,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The scope launches the scroll back to the top from the floating button.
    val scope = rememberCoroutineScope()
    val section = HomeSection.Recordings
    // selected is this section's set of display names, and selecting says whether selection mode
    // is on here.
    val selected = selection.on(section)
    val selecting = selection.activeOn(section)
    // Select-all works on the visible recordings only, while onDelete below picks from all of
    // state.recordings, so a name selected before a filter change is still deleted.
    val visible = state.visibleRecordings()
    // An empty visible list gives false, so select-all never shows as fully selected with nothing
    // listed.
    val allSelected = visible.isNotEmpty() && visible.all { it.displayName in selected }
    // onSelectAll toggles: when every visible name is already selected it hands selectedAll an
    // empty set; otherwise it hands the visible names in list order, kept by LinkedHashSet. With
    // a, b, c visible and {a} selected, one tap gives {a, b, c} and a second tap gives the empty
    // set.
    val ui = LibrarySelectionUi(
        selected = selected,
        onToggle = { onSelectionChange(selection.toggled(section, it)) },
        onClear = { onSelectionChange(LibrarySelection.EMPTY) },
        onShare = { actions.share(selected.toList(), SharePart.RECORDING) },
        onDelete = { onBulkDelete(state.recordings.filter { it.displayName in selected }) },
        onSelectAll = {
            onSelectionChange(selection.selectedAll(section, if (allSelected) emptySet() else visible.mapTo(LinkedHashSet()) { it.displayName }))
        },
        allSelected = allSelected,
        active = selecting,
    )
    // listState is shared by the LazyColumn and the floating button, which reads its first visible
    // index.
    val listState = rememberLazyListState()
    // Outside selection the title carries the transcribing pill; its tap handler does nothing
    // here.
    val pill by rememberTranscribingPillState()

    // In selection mode the title shows the selected count as a plural, and back clears the
    // selection instead of leaving the section.
    CvScaffold(
        title = if (selecting) {
            pluralStringResource(R.plurals.home_selected_count, selected.size, selected.size)
        } else {
            stringResource(R.string.home_recordings_title)
        },
        onBack = if (selecting) ui.onClear else onBack,
        titleTrailing = if (selecting) null else ({ TranscribingPill(pill) {} }),
        actions = {
            if (selecting) {
                // While selecting, the settings icon gives way to the selection's actions.
                LibrarySelectionActions(ui)
            } else {
                IconButton(onClick = onOpenSettings, content = openSettingsIcon)
            }
        },
        floatingActionButton = {
            if (listState.firstVisibleItemIndex > SCROLL_TO_TOP_AFTER) {
                // The button appears once the first visible index passes SCROLL_TO_TOP_AFTER, that
                // is from index 7 on, and scrolls the list back in a coroutine.
                Button(onClick = { scope.launch { scrollListToTop(listState) } }, content = scrollToTopButtonContent)
            }
        },
    ) { padding ->
        CvPullToRefresh(state.isRefreshing, model::pullToRefresh, padding.calculateTopPadding()) {
            // The bottom padding adds 96 dp beyond the scaffold's own inset, below the last row.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(
                    start = 16.dp,
                    end = 16.dp,
                    top = padding.calculateTopPadding() + 8.dp,
                    bottom = padding.calculateBottomPadding() + 96.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Selection mode swaps the filter bar for the select-all row at the top of the
                // list.
                if (selecting) {
                    item { LibrarySelectAllRow(allSelected, ui.someSelected, selected.size, ui.onSelectAll) }
                } else {
                    item { FilterBar(state, model) }
                }
                // The note about the call log appears only in the woven view, that is with NEWEST
                // order and no recording-only filter, and only when the call log can't be read.
                if (!state.callLogReadable && !state.recordingFilterActive && state.sort == HomeViewModel.Sort.NEWEST) {
                    item {
                        Text(
                            stringResource(R.string.home_calls_no_permission),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 4.dp),
                        )
                    }
                }
                // The branch order decides what shows: listed entries first, then a spinner while
                // loading, then the no-recordings item, and last, when recordings exist but none
                // pass into the entries, the empty message with its hint.
                val entries = state.entries()
                when {
                    // Each recording row looks up its star, tags and parts in maps keyed by
                    // displayName; a missing tags entry becomes an empty set and a missing parts
                    // entry stays null.
                    entries.isNotEmpty() -> HomeEntryItemContent(
                        items = entries,
                        recordingRow = { item, origin ->
                            RecordingRow(
                                item = item,
                                originLabel = origin,
                                playback = playback,
                                model = model,
                                isFavourite = item.displayName in state.favouriteKeys,
                                tags = state.recordingTags[item.displayName].orEmpty(),
                                parts = state.mergedParts[item.displayName],
                                selecting = selecting,
                                selected = item.displayName in selected,
                                onToggleSelect = { ui.onToggle(item.displayName) },
                                actions = actions,
                            )
                        },
                        uiState = uiState,
                    )
                    // The spinner shows only when there are no entries to list yet and the state
                    // is loading.
                    state.isLoading -> item {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                    // With no recordings at all, the fixed empty item shows in place of the filter
                    // hint.
                    state.recordings.isEmpty() -> item(content = emptyRecordingsItem)
                    else -> item {
                        // Recordings exist but the entries are empty, so the message points to the
                        // filters.
                        LibrarySectionEmpty(
                            stringResource(R.string.home_calls_empty),
                            stringResource(R.string.home_recordings_empty_hint),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Index threshold for the scroll-to-top button: it shows when the first visible item's index is
 * greater than 6.
 */
private const val SCROLL_TO_TOP_AFTER = 6

/** A chip that opens a menu of [options]; [selected] marks a filter that is set. */
@Composable
private fun ChipMenu(label: String, selected: Boolean, options: List<Pair<String, () -> Unit>>) {
    // Each chip keeps its own open flag, so opening one menu leaves the others closed.
    var open by remember { mutableStateOf(false) }
    Box {
        FilterChip(selected = selected, onClick = { open = true }, label = { Text(label) })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for ((text, pick) in options) {
                // The menu closes before the pick runs, so the chosen option does not leave the
                // menu open behind it.
                DropdownMenuItem(text = { Text(text) }, onClick = { open = false; pick() })
            }
        }
    }
}

/** The list's filters and its order. */
@Composable
private fun FilterBar(state: HomeUiState, model: HomeViewModel) {
    // The chips sit in one row that scrolls sideways when they overflow the screen's width.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The labels pair each call filter with its text; the chip's label is looked up in this
        // list.
        val callFilters = listOf(
            CallHistory.Filter.ALL to stringResource(R.string.home_calls_filter_all),
            CallHistory.Filter.RECORDED to stringResource(R.string.home_calls_filter_recorded),
            CallHistory.Filter.NOT_RECORDED to stringResource(R.string.home_calls_filter_not_recorded),
            CallHistory.Filter.MISSED to stringResource(R.string.home_calls_filter_missed),
        )
        // The call filter applies only to the woven call-log view, so the chip shows under the
        // same rule as the call-log note: NEWEST order and no recording-only filter.
        if (state.sort == HomeViewModel.Sort.NEWEST && !state.recordingFilterActive) {
            // first throws when nothing matches, so each CallHistory.Filter the state can hold
            // must be listed above. The chip is highlighted for any filter other than ALL.
            ChipMenu(
                label = callFilters.first { it.first == state.callFilter }.second,
                selected = state.callFilter != CallHistory.Filter.ALL,
                options = callFilters.map { (filter, text) -> text to { model.setCallFilter(filter) } },
            )
        }
        // Sort options in the menu's order; choosing one calls setSort.
        val sorts = listOf(
            HomeViewModel.Sort.NEWEST to stringResource(R.string.home_sort_newest),
            HomeViewModel.Sort.OLDEST to stringResource(R.string.home_sort_oldest),
            HomeViewModel.Sort.LONGEST to stringResource(R.string.home_sort_longest),
            HomeViewModel.Sort.NAME to stringResource(R.string.home_sort_name),
        )
        // Under NEWEST the chip shows its generic label and is not highlighted; any other sort
        // shows that sort's name, so the chip tells a non-default order at a glance.
        ChipMenu(
            label = if (state.sort == HomeViewModel.Sort.NEWEST) stringResource(R.string.home_sort_chip) else sorts.first { it.first == state.sort }.second,
            selected = state.sort != HomeViewModel.Sort.NEWEST,
            options = sorts.map { (sort, text) -> text to { model.setSort(sort) } },
        )
        // The favourites chip shows when anything is starred or the filter is already on, so a
        // filter left on after every star is removed can still be turned off.
        if (state.favouriteKeys.isNotEmpty() || state.favouritesOnly) {
            FilterChip(
                selected = state.favouritesOnly,
                onClick = { model.setFavouritesOnly(!state.favouritesOnly) },
                label = { Text(stringResource(R.string.home_filter_favourites_chip)) },
                leadingIcon = { Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(16.dp)) },
            )
        }
        val tags = state.tagsByUse
        // Likewise the tag chip stays while a tag filter is set even if no tags remain. Its first
        // option passes null, which clears the filter; the rest follow tagsByUse's order.
        if (tags.isNotEmpty() || state.tagFilter != null) {
            ChipMenu(
                label = state.tagFilter ?: stringResource(R.string.home_filter_tag_chip),
                selected = state.tagFilter != null,
                options = listOf(stringResource(R.string.home_filter_tag_all) to { model.setTagFilter(null) }) +
                    tags.map { tag -> tag to { model.setTagFilter(tag) } },
            )
        }
        // null stands for all directions, so the chip is highlighted only for INCOMING or
        // OUTGOING.
        val directions = listOf(
            null to stringResource(R.string.home_filter_direction_all),
            RecordingDirection.INCOMING to stringResource(R.string.home_filter_direction_incoming),
            RecordingDirection.OUTGOING to stringResource(R.string.home_filter_direction_outgoing),
        )
        // When a direction is set, its label is looked up in the list above; otherwise the generic
        // chip text shows.
        ChipMenu(
            label = state.directionFilter?.let { d -> directions.first { it.first == d }.second }
                ?: stringResource(R.string.home_filter_direction_chip),
            selected = state.directionFilter != null,
            options = directions.map { (direction, text) -> text to { model.setDirectionFilter(direction) } },
        )
        // The source chip shows once any recording has a driveUri, or while a source filter other
        // than ALL is still set.
        if (state.recordings.any { it.driveUri != null } || state.sourceFilter != HomeViewModel.SourceFilter.ALL) {
            val sources = listOf(
                HomeViewModel.SourceFilter.ALL to stringResource(R.string.home_filter_source_all),
                HomeViewModel.SourceFilter.LOCAL to stringResource(R.string.home_filter_source_local),
                HomeViewModel.SourceFilter.DRIVE to stringResource(R.string.home_filter_source_drive),
            )
            // Under ALL the chip shows its generic label; any other source shows its own name and
            // is highlighted.
            ChipMenu(
                label = if (state.sourceFilter == HomeViewModel.SourceFilter.ALL) {
                    stringResource(R.string.home_filter_source_chip)
                } else {
                    sources.first { it.first == state.sourceFilter }.second
                },
                selected = state.sourceFilter != HomeViewModel.SourceFilter.ALL,
                options = sources.map { (source, text) -> text to { model.setSourceFilter(source) } },
            )
        }
    }
}

/**
 * One recording: the play disc, who and when, its tags and parts, the star and the row menu;
 * the seek bar below it while it plays.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RecordingRow(
    item: RecordingsRepository.RecordingItem,
    originLabel: String?,
    playback: RecordingPlaybackController.PlaybackState,
    model: HomeViewModel,
    isFavourite: Boolean,
    tags: Set<String>,
    parts: Int?,
    selecting: Boolean,
    selected: Boolean,
    onToggleSelect: () -> Unit,
    actions: HomeActions,
) {
    // A row is the active one when the player's current URI equals this item's URI; the other rows
    // ignore the playback phase.
    val active = playback.activeUri == item.uri
    // The disc action comes from the active flag and the phase; NONE shows a spinner with no tap
    // target.
    val disc = ListPlayback.discAction(active, playback.phase)
    // The player's duration is used only for the active row once it reports more than 0; otherwise
    // durationSeconds times 1000, or 0 when unknown. For example 95 s gives 95000 ms.
    val durationMs = if (active && playback.durationMs > 0) playback.durationMs else (item.durationSeconds ?: 0L) * 1000L
    // While selecting, a tap toggles the row; otherwise it opens the player. A long press toggles
    // in both cases, which is how selection starts.
    CvCard(
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
        containerColor = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLow,
        modifier = Modifier.combinedClickable(
            onClick = { if (selecting) onToggleSelect() else actions.openPlayer(item) },
            onLongClick = onToggleSelect,
        ),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            when (disc) {
                ListPlayback.DiscAction.NONE -> Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                }
                else -> IconButton(
                    onClick = {
                        when (disc) {
                            // PAUSE pauses and RESUME resumes the player; any other action plays
                            // this item's URI. The button is disabled while selecting.
                            ListPlayback.DiscAction.PAUSE -> model.playback.pause()
                            ListPlayback.DiscAction.RESUME -> model.playback.resume()
                            else -> model.playback.play(item.uri)
                        }
                    },
                    enabled = !selecting,
                ) {
                    // The icon and its description follow the same action: a pause icon only for
                    // PAUSE, a play icon for the rest.
                    val pause = disc == ListPlayback.DiscAction.PAUSE
                    Icon(
                        if (pause) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = stringResource(if (pause) R.string.home_player_pause else R.string.home_play_recording),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
                // The title is RecordingLabel's text when it has one, else the file's displayName,
                // cut to one line.
                Text(
                    RecordingLabel.of(item) ?: item.displayName,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Null parts are dropped before joining, so a missing date, length or origin
                // leaves no stray dot. A length of 95 s formats as "01:35".
                val length = item.durationSeconds?.let { DateUtils.formatElapsedTime(it) }
                Text(
                    listOfNotNull(item.displayDate, length, originLabel).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Badges run in order: the merged parts count, the source badge (both, Drive, or
                // none for local only), then the tags sorted and prefixed with "#". Parts 2, a
                // Drive-only file and tags {work, a} give the parts text, the Drive text, "#a" and
                // "#work", joined by two spaces.
                val badges = listOfNotNull(
                    parts?.let { pluralStringResource(R.plurals.merge_row_badge, it, it) },
                    when {
                        item.localUri != null && item.driveUri != null -> stringResource(R.string.home_source_badge_both)
                        item.driveUri != null -> stringResource(R.string.home_source_badge_drive)
                        else -> null
                    },
                ) + tags.sorted().map { "#$it" }
                // With no parts, no Drive copy and no tags, the badge line is left out entirely.
                if (badges.isNotEmpty()) {
                    Text(
                        badges.joinToString("  "),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The star and the row menu are hidden while selecting, so a tap on the row can only
            // toggle it.
            if (!selecting) {
                IconButton(onClick = { actions.toggleFavourite(item) }) {
                    Icon(
                        if (isFavourite) Icons.Filled.Star else Icons.Filled.StarBorder,
                        contentDescription = stringResource(if (isFavourite) R.string.playback_unstar else R.string.playback_star),
                        tint = if (isFavourite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // merged is true only when the row has a parts count, which decides whether the
                // menu offers taking the row apart.
                RecordingRowMenu(item, parts != null, actions)
            }
        }
        // ListPlayback decides from the active flag and the phase whether the seek bar shows.
        // Positions are passed as Int milliseconds, and a seek goes back to the player as Long.
        if (ListPlayback.showsSeekBar(active, playback.phase)) {
            ListSeekBar(
                positionMs = playback.positionMs.toInt(),
                durationMs = durationMs.toInt(),
                label = stringResource(R.string.home_player_seek),
                stateText = stringResource(
                    R.string.home_player_position_of,
                    TranscriptTimestamp.format(playback.positionMs.toInt()),
                    TranscriptTimestamp.format(durationMs.toInt()),
                ),
                onSeek = { ms -> model.playback.seekTo(ms.toLong()) },
                onPreview = {},
                formatTime = TranscriptTimestamp::format,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
        }
        // The error line shows only under the active row, and only while the phase is ERROR.
        if (active && playback.phase == RecordingPlaybackController.Phase.ERROR) {
            Text(
                stringResource(R.string.home_player_error),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 12.dp, bottom = 6.dp),
            )
        }
    }
}

/** The row's "⋮" menu: share, share a clip, merge, take apart (merged rows only), delete. */
@Composable
private fun RecordingRowMenu(item: RecordingsRepository.RecordingItem, merged: Boolean, actions: HomeActions) {
    // The menu's open flag is local to this row, so each row's menu opens on its own.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }, content = rowMenuIcon)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Sharing one row uses the same share action as a bulk share, with a one-name list and
            // the recording part.
            DropdownMenuItem(text = shareMenuText, leadingIcon = shareMenuIcon, onClick = {
                open = false
                actions.share(listOf(item.displayName), SharePart.RECORDING)
            })
            // shareClip gets null as its second argument here.
            DropdownMenuItem(text = shareClipMenuText, leadingIcon = shareClipMenuIcon, onClick = {
                open = false
                actions.shareClip(item, null)
            })
            // Every item closes the menu before calling its action.
            DropdownMenuItem(text = mergeMenuText, leadingIcon = mergeMenuIcon, onClick = {
                open = false
                actions.merge(item)
            })
            // Taking apart is offered only when the row came from a merge.
            if (merged) {
                DropdownMenuItem(text = takeApartMenuText, leadingIcon = takeApartMenuIcon, onClick = {
                    open = false
                    actions.takeApart(item)
                })
            }
            // Delete here goes straight to the delete action with this item.
            DropdownMenuItem(text = deleteMenuText, leadingIcon = deleteMenuIcon, onClick = {
                open = false
                actions.delete(item)
            })
        }
    }
}

// ── Transcripts and Summaries ───────────────────────────────────────────────────

/**
 * The Transcripts section: [TranscriptsScreen] over the transcripts database, with its search,
 * the import of an audio file, selection and the deletes it confirms.
 */
@Composable
internal fun TranscriptsSection(
    state: HomeUiState,
    selection: LibrarySelection,
    onSelectionChange: (LibrarySelection) -> Unit,
    importing: Boolean,
    onImport: (Uri, Boolean) -> Unit,
    onOpen: (String) -> Unit,
    onOpenAudio: (String) -> Unit,
    onShare: (String) -> Unit,
    onSave: (String, TranscriptFormat) -> Unit,
    onRetry: (String) -> Unit,
    onTranscribeAgain: (String) -> Unit,
    onShareSelected: (List<String>) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The scope launches deleteSelected after a confirmed delete.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val section = HomeSection.Transcripts
    // entries and labels come from flows keyed on context; both start empty until their first
    // emission.
    val entries by remember(context) { LibraryCounts.transcripts(context) }.collectAsState(initial = emptyList())
    val labels by remember(context) { LibraryLabels.observe(context) }.collectAsState(initial = emptyMap())
    var query by rememberSaveable { mutableStateOf("") }
    // The search reruns when the query or the entries change, so a new or deleted transcript
    // refreshes the excerpts; it also runs for a blank query, but then the excerpts are not used
    // for filtering.
    val excerpts by produceState(emptyMap<String, PageSearch.Excerpt>(), query, entries) {
        value = TranscriptRepository.searchPage(context, TranscriptRepository.PageIndex.Transcripts, query)
    }
    val pill by rememberTranscribingPillState()
    var queueOpen by remember { mutableStateOf(false) }
    // Imported files kept only for their transcript wait here until their transcript exists.
    val transcribeOnly = state.recordings.map { it.displayName }.filter { TRANSCRIBE_ONLY_MARKER in it }
    // Recordings whose names carry the transcribe-only marker are passed to grouping beside the
    // transcript entries.
    val all = TranscriptsPage.group(entries, transcribeOnly)
    // With a query, groups keep only the names the search returned excerpts for; a blank query
    // shows every group.
    val groups = if (query.isBlank()) all else all.matching(excerpts.keys)

    // transcriptOnlyImport is set before the picker launches, so the result callback knows which
    // kind of import was asked for.
    var transcriptOnlyImport by remember { mutableStateOf(false) }
    // A cancelled pick returns null, and nothing is imported.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onImport(uri, transcriptOnlyImport)
    }
    // null means no delete dialog; a list holds the names waiting for confirmation.
    var confirmDelete by remember { mutableStateOf<List<String>?>(null) }

    val selected = selection.on(section)
    // Selectable names come from all groups, not the searched ones, so select-all also covers rows
    // a search has hidden.
    val selectable = all.selectableNames()
    // containsAll keeps allSelected true even if extra names are selected, and an empty selectable
    // list gives false.
    val allSelected = selectable.isNotEmpty() && selected.containsAll(selectable)
    // Transcribing again calls onTranscribeAgain once per selected name, then clears the
    // selection.
    val ui = LibrarySelectionUi(
        selected = selected,
        onToggle = { onSelectionChange(selection.toggled(section, it)) },
        onClear = { onSelectionChange(LibrarySelection.EMPTY) },
        onShare = { onShareSelected(selected.toList()) },
        onDelete = { confirmDelete = selected.toList() },
        onSelectAll = { onSelectionChange(selection.selectedAll(section, if (allSelected) emptySet() else selectable)) },
        allSelected = allSelected,
        active = selection.activeOn(section),
        onTranscribeAgain = {
            selected.forEach(onTranscribeAgain)
            onSelectionChange(LibrarySelection.EMPTY)
        },
    )

    // A single row's delete opens the same confirm dialog as a bulk delete, with a one-name list.
    TranscriptsScreen(
        groups = groups,
        recordings = state.recordings,
        transcribing = pill,
        listState = rememberLazyListState(),
        onBack = onBack,
        onOpenSettings = onOpenSettings,
        query = query,
        onQueryChange = { query = it },
        excerpts = excerpts,
        labels = labels,
        onOpenQueue = { queueOpen = true },
        onOpen = onOpen,
        onRetry = onRetry,
        onOpenAudio = onOpenAudio,
        onShare = onShare,
        onSave = onSave,
        onDelete = { confirmDelete = listOf(it) },
        onTranscribeAgain = onTranscribeAgain,
        selection = ui,
        onImport = { transcriptOnly ->
            transcriptOnlyImport = transcriptOnly
            picker.launch(arrayOf("audio/*"))
        },
        importing = importing,
        titleTrailing = { TranscribingPill(pill) { queueOpen = true } },
        isRefreshing = state.isRefreshing,
        onRefresh = onRefresh,
    )

    // The queue sheet closes both on dismiss and when the queue is stopped.
    if (queueOpen) {
        TranscribingSheet(pill, state.recordings, onDismiss = { queueOpen = false }, onStopped = { queueOpen = false })
    }
    confirmDelete?.let { names ->
        val textOnly = names.count { name -> state.recordings.none { it.displayName == name } }
        // finish closes the dialog and clears the selection before launching the delete; the
        // trailing Unit makes the lambda a () -> Unit for onClick rather than returning the Job.
        val finish = {
            confirmDelete = null
            onSelectionChange(LibrarySelection.EMPTY)
            scope.launch { deleteSelected(names, LibraryRowActions.Page.Transcripts, context) }
            Unit
        }
        // textOnly counts picked names with no recording of the same displayName: picking a and b
        // where only a has a recording gives 1. With one name, any text-only count picks the
        // text-only message.
        if (names.size == 1) {
            AlertDialog(
                onDismissRequest = { confirmDelete = null },
                title = { Text(stringResource(R.string.transcript_delete_confirm_title)) },
                text = {
                    Text(
                        stringResource(
                            if (textOnly > 0) R.string.transcript_delete_confirm_message_text_only else R.string.transcript_delete_confirm_message,
                        ),
                    )
                },
                confirmButton = { TextButton(onClick = finish, content = deleteDialogConfirmLabel) },
                dismissButton = { TextButton(onClick = { confirmDelete = null }, content = deleteDialogCancelLabel) },
            )
        } else {
            // Two or more names go to the shared bulk dialog with the total and the text-only
            // count.
            LibraryBulkDeleteDialog(
                page = LibraryRowActions.Page.Transcripts,
                count = names.size,
                textOnlyCount = textOnly,
                onConfirm = finish,
                onDismiss = { confirmDelete = null },
            )
        }
    }
}

/** The name marker of a file imported only for its transcript. */
private const val TRANSCRIBE_ONLY_MARKER = "_import_transcribeonly"

/**
 * The Summaries section: [SummariesScreen] over the stored summaries and the summary work
 * under way, with its search, selection and deletes.
 */
@Composable
internal fun SummariesSection(
    state: HomeUiState,
    selection: LibrarySelection,
    onSelectionChange: (LibrarySelection) -> Unit,
    onOpen: (String) -> Unit,
    onShare: (String) -> Unit,
    onSave: (String, TranscriptFormat) -> Unit,
    onShareSelected: (List<String>) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The scope launches deleteSelected after a confirmed delete.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val section = HomeSection.Summaries
    // names and labels come from flows keyed on context; both start empty until their first
    // emission.
    val names by remember(context) { LibraryCounts.summarisedNames(context) }.collectAsState(initial = emptyList())
    val labels by remember(context) { LibraryLabels.observe(context) }.collectAsState(initial = emptyMap())
    // Every work's info: jobsOf keeps the summary runs among them.
    val work by remember(context) {
        // The query covers every WorkInfo state, so finished runs are included as well as queued
        // and running ones.
        WorkManager.getInstance(context).getWorkInfosFlow(WorkQuery.fromStates(WorkInfo.State.entries))
    }.collectAsState(initial = emptyList())
    // jobsOf keeps only the summary runs out of all the work infos.
    val jobs = SummariesPage.jobsOf(work)
    var query by rememberSaveable { mutableStateOf("") }
    // The search reruns when the query or the stored names change; with a blank query the result
    // is not used for filtering.
    val excerpts by produceState(emptyMap<String, PageSearch.Excerpt>(), query, names) {
        value = TranscriptRepository.searchPage(context, TranscriptRepository.PageIndex.Summaries, query)
    }
    // Groups are built from the stored names together with the summary runs under way.
    val all = SummariesPage.group(names, jobs)
    // With a query, only the groups whose names have excerpts remain.
    val groups = if (query.isBlank()) all else all.matching(excerpts.keys)
    // null means no delete dialog; a list holds the names waiting for confirmation.
    var confirmDelete by remember { mutableStateOf<List<String>?>(null) }

    val selected = selection.on(section)
    // Select-all covers all groups, including rows the search hides.
    val selectable = all.selectableNames()
    val allSelected = selectable.isNotEmpty() && selected.containsAll(selectable)
    // Unlike the transcripts section, this selection offers no transcribe-again action.
    val ui = LibrarySelectionUi(
        selected = selected,
        onToggle = { onSelectionChange(selection.toggled(section, it)) },
        onClear = { onSelectionChange(LibrarySelection.EMPTY) },
        onShare = { onShareSelected(selected.toList()) },
        onDelete = { confirmDelete = selected.toList() },
        onSelectAll = { onSelectionChange(selection.selectedAll(section, if (allSelected) emptySet() else selectable)) },
        allSelected = allSelected,
        active = selection.activeOn(section),
    )

    // onStop reuses jobsOf on a one-element list as a test for whether a work info is a summary
    // run, and cancels each such run that has not finished by its id.
    SummariesScreen(
        groups = groups,
        recordings = state.recordings,
        listState = rememberLazyListState(),
        onBack = onBack,
        onOpenSettings = onOpenSettings,
        query = query,
        onQueryChange = { query = it },
        excerpts = excerpts,
        labels = labels,
        onOpen = onOpen,
        onShare = onShare,
        onSave = onSave,
        onDelete = { confirmDelete = listOf(it) },
        selection = ui,
        onStop = {
            // Stops every summary run still under way.
            val running = work.filter { info -> !info.state.isFinished && SummariesPage.jobsOf(listOf(info)).isNotEmpty() }
            running.forEach { WorkManager.getInstance(context).cancelWorkById(it.id) }
        },
        isRefreshing = state.isRefreshing,
        onRefresh = onRefresh,
    )

    // finish closes the dialog, clears the selection and then launches the delete of the picked
    // names.
    confirmDelete?.let { picked ->
        val finish = {
            confirmDelete = null
            onSelectionChange(LibrarySelection.EMPTY)
            scope.launch { deleteSelected(picked, LibraryRowActions.Page.Summaries, context) }
            Unit
        }
        // A single name gets the summary delete dialog with a fixed message.
        if (picked.size == 1) {
            AlertDialog(
                onDismissRequest = { confirmDelete = null },
                title = { Text(stringResource(R.string.library_summary_delete_confirm_title)) },
                text = { Text(stringResource(R.string.library_summary_delete_confirm_message)) },
                confirmButton = { TextButton(onClick = finish, content = deleteDialogConfirmLabel) },
                dismissButton = { TextButton(onClick = { confirmDelete = null }, content = deleteDialogCancelLabel) },
            )
        } else {
            // The text-only count is 0 here, since summaries are not matched against recordings.
            LibraryBulkDeleteDialog(
                page = LibraryRowActions.Page.Summaries,
                count = picked.size,
                textOnlyCount = 0,
                onConfirm = finish,
                onDismiss = { confirmDelete = null },
            )
        }
    }
}
