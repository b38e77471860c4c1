package com.cyremex.callvault.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.BuildConfig
import com.cyremex.callvault.R
import com.cyremex.callvault.data.merge.MergeService
import com.cyremex.callvault.data.recordings.AudioImport
import com.cyremex.callvault.data.recordings.ImportFollowUp
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.share.ShareableCall
import com.cyremex.callvault.data.share.ShareableCalls
import com.cyremex.callvault.data.share.SharePart
import com.cyremex.callvault.data.transcripts.TranscriptStatus
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.system.openOriginalProjectRepo
import com.cyremex.callvault.transcription.AudioDecoder
import com.cyremex.callvault.transcription.TranscriptionEstimate
import com.cyremex.callvault.transcription.TranscriptionLanguageChoice
import com.cyremex.callvault.transcription.TranscriptionRouting
import com.cyremex.callvault.transcription.TranscriptionScheduler
import com.cyremex.callvault.ui.common.BulkDeleteRecordingsDialog
import com.cyremex.callvault.ui.common.CallShareSheet
import com.cyremex.callvault.ui.common.DeleteRecordingDialog
import com.cyremex.callvault.ui.common.ListPlayback
import com.cyremex.callvault.ui.common.MergeCallsDialog
import com.cyremex.callvault.ui.common.MergeProgressDialog
import com.cyremex.callvault.ui.common.MergeProgressState
import com.cyremex.callvault.ui.common.RecordingLabel
import com.cyremex.callvault.ui.common.TranscribeAgainDialog
import com.cyremex.callvault.ui.common.TranscribeConfirmDialog
import com.cyremex.callvault.ui.common.TranscribeLanguageDialog
import com.cyremex.callvault.ui.common.TranscribeRequest
import com.cyremex.callvault.ui.common.formatEstimate
import com.cyremex.callvault.ui.common.longCallLine
import com.cyremex.callvault.ui.common.UnMergeDialog
import com.cyremex.callvault.ui.common.rememberExportLabels
import com.cyremex.callvault.ui.navigation.HomeSection
import com.cyremex.callvault.ui.navigation.LibrarySelection
import com.cyremex.callvault.ui.viewmodels.HomeViewModel
import com.cyremex.callvault.ui.viewmodels.HomeViewModelUnMergeOutcome
import com.cyremex.callvault.ui.viewmodels.mergeOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home: the Hub (the recorder's status and switch, the setup health, the update banner and
 * the library's doors) and the Recordings, Transcripts and Summaries sections, with the full
 * player, the clip screen and the dialogs their rows open.
 *
 * [openRecording] and [openTranscript] are requests from outside (a notification tap); each
 * is acted on once and reported back through its handled callback.
 */
@Composable
fun HomeScreen(
    section: HomeSection,
    onOpenSection: (HomeSection) -> Unit,
    onOpenSettings: () -> Unit,
    openRecording: String?,
    onOpenRecordingHandled: () -> Unit,
    openTranscript: String?,
    onOpenTranscriptHandled: () -> Unit,
    model: HomeViewModel,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uiState = model.uiState.collectAsState()
    val state = uiState.value
    val playback by model.playback.state.collectAsState()

    val speakerLabels = rememberLibrarySpeakerLabels()
    val exportLabels = rememberExportLabels()
    val shareWords = ShareWords(
        transcriptHeading = stringResource(R.string.export_heading_transcript),
        summaryHeading = stringResource(R.string.share_part_summary),
        transcriptFile = stringResource(R.string.share_part_transcript),
        summaryFile = stringResource(R.string.share_part_summary),
    )

    // What is open over the section: the full player, the clip screen, a transcript.
    var openName by rememberSaveable { mutableStateOf<String?>(null) }
    var clipName by rememberSaveable { mutableStateOf<String?>(null) }
    var clipFromMs by rememberSaveable { mutableStateOf<Long?>(null) }
    var transcriptName by rememberSaveable { mutableStateOf<String?>(null) }

    var selection by remember { mutableStateOf(LibrarySelection.EMPTY) }
    var deleteFor by remember { mutableStateOf<RecordingsRepository.RecordingItem?>(null) }
    var bulkDelete by remember { mutableStateOf<List<RecordingsRepository.RecordingItem>?>(null) }
    var shareRequest by remember { mutableStateOf<CallShareRequest?>(null) }
    var shareable by remember { mutableStateOf<List<ShareableCall>?>(null) }
    var mergeFor by remember { mutableStateOf<RecordingsRepository.RecordingItem?>(null) }
    val unMergeLabels = remember { mutableStateOf<List<String>>(emptyList()) }
    val unMergeFor = remember { mutableStateOf<RecordingsRepository.RecordingItem?>(null) }
    var mergeProgress by remember { mutableStateOf<MergeProgressState?>(null) }
    var importing by remember { mutableStateOf(false) }
    var importFailure by remember { mutableStateOf<ImportFailureMessage?>(null) }
    var noModel by remember { mutableStateOf(false) }
    // Before a run: the language prompt, then the confirmation; "Transcribe again" asks in its own dialog.
    var askLanguageFor by remember { mutableStateOf<String?>(null) }
    val confirmTranscribe = remember { mutableStateOf<TranscribeRequest?>(null) }
    var againFor by remember { mutableStateOf<List<String>?>(null) }
    val enqueue = { name: String, language: String -> scope.launch { retryTranscription(context, name, language) }; Unit }
    val beforeRun = { name: String, language: String ->
        if (TranscriptionRouting.skipsRunConfirmation(model.preferences)) enqueue(name, language)
        else scope.launch { continueTranscription(false, model.preferences, enqueue, name, language, state.recordings, context, confirmTranscribe) }
        Unit
    }

    val itemNamed = { name: String? -> state.recordings.firstOrNull { it.displayName == name } }
    val titleOf = { name: String -> RecordingLabel.forDisplayName(state.recordings, name) }

    // A section switch ends any selection made on another section.
    LaunchedEffect(section) {
        if (selection.section != section) selection = LibrarySelection.EMPTY
    }
    // Leaving the recordings for anything but the player stops what plays.
    LaunchedEffect(section, openName, clipName) {
        val listShowing = section == HomeSection.Recordings || clipName != null
        if (ListPlayback.stopsOnLeavingList(listShowing, openName)) model.playback.stop()
    }
    // A notification asked for a recording: open its player once the list knows it.
    LaunchedEffect(openRecording, state.isLoading) {
        val name = openRecording ?: return@LaunchedEffect
        if (state.isLoading) return@LaunchedEffect
        if (itemNamed(name) != null) {
            onOpenSection(HomeSection.Recordings)
            openName = name
        }
        onOpenRecordingHandled()
    }
    LaunchedEffect(openTranscript) {
        val name = openTranscript ?: return@LaunchedEffect
        onOpenSection(HomeSection.Transcripts)
        transcriptName = name
        onOpenTranscriptHandled()
    }

    BackHandler(enabled = clipName != null || openName != null || transcriptName != null || selection.active) {
        when {
            clipName != null -> clipName = null
            transcriptName != null -> transcriptName = null
            openName != null -> openName = null
            else -> selection = LibrarySelection.EMPTY
        }
    }

    val actions = HomeActions(
        openPlayer = { item ->
            if (ListPlayback.stopsOnOpening(playback.activeUri == item.uri)) model.playback.stop()
            openName = item.displayName
        },
        share = { names, start ->
            shareRequest = CallShareRequest(names, start, names.singleOrNull()?.let(titleOf) ?: context.getString(R.string.home_share_chooser))
        },
        shareClip = { item, fromMs ->
            clipName = item.displayName
            clipFromMs = fromMs
        },
        merge = { item -> mergeFor = item },
        takeApart = { item -> scope.launch { loadUnMergeLabels(model, item, unMergeLabels, unMergeFor) } },
        delete = { item -> deleteFor = item },
        toggleFavourite = { item ->
            scope.launch { toggleStarred(context, item, item.displayName in state.favouriteKeys) }
        },
    )

    val clipItem = itemNamed(clipName)
    val openItem = itemNamed(openName)
    when {
        clipItem != null -> {
            val transcriptStatus by remember(clipItem.displayName) { transcriptStatusOf(context, clipItem.displayName) }
                .collectAsState(initial = TranscriptStatus.NONE)
            val peaks by androidx.compose.runtime.produceState(FloatArray(0), clipItem.displayName) {
                val queued = kotlin.jvm.internal.Ref.BooleanRef()
                peaksFlowOf(context, clipItem.displayName)
                    .collect(ClipPeaksCollector(this, queued, context, clipItem.displayName, clipItem))
            }
            val flags by androidx.compose.runtime.produceState(emptyList<Long>(), clipItem.displayName) {
                value = withContext(Dispatchers.IO) {
                    if (!TranscriptDatabase.exists(context)) emptyList()
                    else runCatching { TranscriptDatabase.get(context).flagDao().flagsFor(clipItem.displayName).sorted() }.getOrDefault(emptyList())
                }
            }
            ShareClipScreen(
                item = clipItem,
                initialPositionMs = clipFromMs,
                playback = playback,
                peaks = peaks,
                flags = flags,
                transcriptStatus = transcriptStatus,
                onPlayFrom = { ms -> model.playback.play(clipItem.uri, ms) },
                onPause = model.playback::pause,
                onSyncPosition = model.playback::syncPosition,
                onTranscribeWholeCall = {
                    scope.launch {
                        TranscriptionScheduler.runNow(context, clipItem.displayName, language = null, retry = false, service = null)
                    }
                },
                onBack = { clipName = null },
            )
        }
        openItem != null && transcriptName == null -> PlaybackScreen(
            item = openItem,
            playback = playback,
            isFavourite = openItem.displayName in state.favouriteKeys,
            tags = state.recordingTags[openItem.displayName].orEmpty(),
            allTags = state.tagsByUse,
            onPlay = { ms -> model.playback.play(openItem.uri, ms) },
            onPause = model.playback::pause,
            onResume = model.playback::resume,
            onSeek = model.playback::seekTo,
            onSkip = model.playback::skip,
            onCycleSpeed = model.playback::cycleSpeed,
            onToggleFavourite = { actions.toggleFavourite(openItem) },
            onAddTag = { tag -> scope.launch { addTag(context, openItem.displayName, tag) } },
            onRemoveTag = { tag -> scope.launch { removeTag(context, openItem.displayName, tag) } },
            onRenameTag = { tag, newName -> scope.launch { renameTag(context, tag, newName) } },
            onDeleteTagEverywhere = { tag -> scope.launch { deleteTagEverywhere(context, tag) } },
            onShare = { actions.share(listOf(openItem.displayName), SharePart.RECORDING) },
            onShareClip = { fromMs -> actions.shareClip(openItem, fromMs) },
            onDelete = { actions.delete(openItem) },
            onOpenTranscript = { transcriptName = openItem.displayName },
            onBack = { openName = null },
        )
        transcriptName != null -> TranscriptReader(
            displayName = transcriptName!!,
            item = itemNamed(transcriptName),
            playback = playback,
            onPlayFrom = { ms -> itemNamed(transcriptName)?.let { model.playback.play(it.uri, ms) } },
            onPause = model.playback::pause,
            onShare = { actions.share(listOf(transcriptName!!), SharePart.TRANSCRIPT) },
            onDelete = {
                val name = transcriptName!!
                transcriptName = null
                scope.launch { deleteTranscript(context, name) }
            },
            onBack = { transcriptName = null },
        )
        else -> when (section) {
            HomeSection.Hub -> HubSection(
                state = state,
                uiState = uiState,
                model = model,
                onOpenSection = onOpenSection,
                onOpenSettings = onOpenSettings,
            )
            HomeSection.Recordings -> RecordingsSection(
                state = state,
                uiState = uiState,
                playback = playback,
                model = model,
                selection = selection,
                onSelectionChange = { selection = it },
                actions = actions,
                onBulkDelete = { bulkDelete = it },
                onBack = { onOpenSection(HomeSection.Hub) },
                onOpenSettings = onOpenSettings,
            )
            HomeSection.Transcripts -> TranscriptsSection(
                state = state,
                selection = selection,
                onSelectionChange = { selection = it },
                importing = importing,
                onImport = { uri, transcriptOnly ->
                    importing = true
                    scope.launch {
                        when (val outcome = AudioImport.import(context, uri, transcriptOnly)) {
                            is AudioImport.Outcome.Failed -> importFailure = importFailureMessage(outcome.reason)
                            is AudioImport.Outcome.Imported -> when (ImportFollowUp.after(isModelInstalled(context))) {
                                ImportFollowUp.Step.AskLanguage -> if (model.preferences.transcriptionAskLanguage) askLanguageFor = outcome.displayName
                                else TranscriptionScheduler.runNow(
                                    context, outcome.displayName, language = null, retry = false, service = null,
                                )
                                ImportFollowUp.Step.NoModel -> noModel = true
                            }
                        }
                        importing = false
                        model.refresh()
                    }
                },
                onOpen = { transcriptName = it },
                onOpenAudio = { name -> itemNamed(name)?.let(actions.openPlayer) },
                onShare = { name -> actions.share(listOf(name), SharePart.TRANSCRIPT) },
                onSave = { name, format ->
                    scope.launch { saveTitledLibraryRow(context, name, titleOf, format, speakerLabels, exportLabels) }
                },
                onRetry = { name ->
                    if (model.preferences.transcriptionAskLanguage) askLanguageFor = name
                    else beforeRun(name, model.preferences.transcriptionLanguage ?: TranscriptionLanguageChoice.AUTO)
                },
                onTranscribeAgain = { name -> againFor = againFor.orEmpty() + name },
                onShareSelected = { names -> actions.share(names, SharePart.TRANSCRIPT) },
                onRefresh = model::pullToRefresh,
                onBack = { onOpenSection(HomeSection.Hub) },
                onOpenSettings = onOpenSettings,
            )
            HomeSection.Summaries -> SummariesSection(
                state = state,
                selection = selection,
                onSelectionChange = { selection = it },
                onOpen = { transcriptName = it },
                onShare = { name -> actions.share(listOf(name), SharePart.SUMMARY) },
                onSave = { name, format ->
                    scope.launch { saveTitledLibraryRow(context, name, titleOf, format, speakerLabels, exportLabels) }
                },
                onShareSelected = { names -> actions.share(names, SharePart.SUMMARY) },
                onRefresh = model::pullToRefresh,
                onBack = { onOpenSection(HomeSection.Hub) },
                onOpenSettings = onOpenSettings,
            )
        }
    }

    // ── Dialogs ──────────────────────────────────────────────────────────────

    shareRequest?.let { request ->
        LaunchedEffect(request) {
            shareable = ShareableCalls.load(
                context,
                request.names,
                titleOf = titleOf,
                audioOf = { name -> itemNamed(name)?.uri },
            )
        }
        shareable?.let { calls ->
            CallShareSheet(
                calls = calls,
                start = request.start,
                onShare = { ticks ->
                    shareRequest = null
                    shareable = null
                    scope.launch { shareSelectedCalls(context, calls, ticks, request, shareWords, speakerLabels, exportLabels) }
                },
                onDismiss = {
                    shareRequest = null
                    shareable = null
                },
            )
        }
    }

    deleteFor?.let { item ->
        DeleteRecordingDialog(
            item = item,
            onConfirm = { deleteScope ->
                deleteFor = null
                if (openName == item.displayName) openName = null
                model.delete(listOf(item), deleteScope)
            },
            onDismiss = { deleteFor = null },
        )
    }

    bulkDelete?.let { items ->
        BulkDeleteRecordingsDialog(
            items = items,
            onConfirm = { deleteScope ->
                bulkDelete = null
                selection = LibrarySelection.EMPTY
                model.delete(items, deleteScope)
            },
            onDismiss = { bulkDelete = null },
        )
    }

    mergeFor?.let { primary ->
        MergeCallsDialog(
            primary = primary,
            candidates = model.mergeCandidates(primary),
            keepOriginals = model.preferences.isKeepOriginalsAfterMerge,
            onConfirm = { others ->
                mergeFor = null
                model.playback.stop()
                mergeProgress = MergeProgressState(isUnMerge = false, current = 0, total = others.size + 1)
                scope.launch {
                    val outcome = model.mergeOutcome(
                        primary.displayName,
                        others,
                        onPartProgress = { n -> mergeProgress = mergeProgress?.copy(current = n) },
                        onPhase = { phase -> mergeProgress = mergeProgress?.copy(phase = phase) },
                    )
                    mergeProgress = mergeProgress?.copy(finished = true, detail = (outcome as? MergeService.Outcome.Failed)?.message.orEmpty())
                    model.refresh()
                }
            },
            onDismiss = { mergeFor = null },
        )
    }

    unMergeFor.value?.let { merged ->
        UnMergeDialog(
            partLabels = unMergeLabels.value,
            onConfirm = {
                unMergeFor.value = null
                model.playback.stop()
                if (openName == merged.displayName) openName = null
                mergeProgress = MergeProgressState(isUnMerge = true, current = 0, total = unMergeLabels.value.size)
                scope.launch {
                    val outcome = HomeViewModelUnMergeOutcome(model, merged.displayName) { index, finished ->
                        mergeProgress = mergeProgress?.copy(current = if (finished) index + 1 else index)
                    }.run()
                    mergeProgress = mergeProgress?.copy(finished = true, detail = (outcome as? MergeService.Outcome.Failed)?.message.orEmpty())
                    model.refresh()
                }
            },
            onDismiss = { unMergeFor.value = null },
        )
    }

    mergeProgress?.let { progress ->
        MergeProgressDialog(state = progress, onClose = { mergeProgress = null })
    }

    importFailure?.let { failure ->
        AlertDialog(
            onDismissRequest = { importFailure = null },
            title = importFailedTitle,
            text = { Text(stringResource(failure.res)) },
            confirmButton = { TextButton(onClick = { importFailure = null }, content = importFailedOkLabel) },
        )
    }

    askLanguageFor?.let { name ->
        TranscribeLanguageDialog(
            title = titleOf(name),
            setting = model.preferences.transcriptionLanguage,
            onDismiss = { askLanguageFor = null },
            onConfirm = { language ->
                askLanguageFor = null
                beforeRun(name, language)
            },
        )
    }

    confirmTranscribe.value?.let { request ->
        val firstRun = TranscriptionRouting.isFirstRun(model.preferences)
        TranscribeConfirmDialog(
            title = titleOf(request.displayName),
            estimate = request.estimateMs?.let { formatEstimate(it) },
            isFirstRun = firstRun,
            longCallLine = longCallLine(request.audioMs, request.estimateMs, firstRun),
            showsBatteryNotice = model.preferences.transcriptionConfirmBeforeRun,
            onDismiss = { confirmTranscribe.value = null },
            onConfirm = { dontAskAgain ->
                confirmTranscribe.value = null
                if (dontAskAgain) model.preferences.transcriptionConfirmBeforeRun = false
                enqueue(request.displayName, request.language ?: TranscriptionLanguageChoice.AUTO)
            },
        )
    }

    againFor?.let { names ->
        val audioMs by produceState(0L, names) {
            value = withContext(Dispatchers.IO) {
                names.singleOrNull()?.let(itemNamed)?.let { runCatching { AudioDecoder.durationMs(context, it.uri) }.getOrNull() } ?: 0L
            }
        }
        val hasSummary by produceState(false, names) { value = anyHasSummary(context, ArrayList(names)) }
        TranscribeAgainDialog(
            title = names.singleOrNull()?.let(titleOf),
            count = names.size,
            languageSetting = model.preferences.transcriptionLanguage,
            services = remember(names) { TranscriptionRouting.readyServices(context).ifEmpty { listOf(model.preferences.transcriptionService) } },
            estimateMsFor = { service ->
                audioMs.takeIf { it > 0 }?.let { TranscriptionEstimate.estimateMs(it, TranscriptionRouting.runCost(model.preferences, service)) }
            },
            hasSummary = hasSummary,
            onDismiss = { againFor = null },
            onConfirm = { language, service, deleteSummary ->
                againFor = null
                scope.launch { startTranscriptionsNonCancellable(ArrayList(names), context, language, service, deleteSummary) }
            },
        )
    }

    if (noModel) {
        AlertDialog(
            onDismissRequest = { noModel = false },
            title = noModelTitle,
            text = noModelMessage,
            confirmButton = {
                TextButton(onClick = { noModel = false; onOpenSettings() }, content = noModelOpenSettingsLabel)
            },
            dismissButton = { TextButton(onClick = { noModel = false }, content = noModelCancelLabel) },
        )
    }

    // The update offer, once per session for each release.
    val popupTag = state.updatePopupSessionTag
    if (popupTag != null && section == HomeSection.Hub) {
        AlertDialog(
            onDismissRequest = model::answerUpdatePopup,
            title = { Text(stringResource(R.string.update_popup_title)) },
            text = updatePopupText,
            confirmButton = {
                TextButton(
                    onClick = {
                        model.answerUpdatePopup()
                        openOriginalProjectRepo(context)
                    },
                    content = updatePopupUpdateNowLabel,
                )
            },
            dismissButton = { TextButton(onClick = model::answerUpdatePopup, content = updatePopupLaterLabel) },
        )
    }
}

/** What a recording row (or the player) can ask Home to do. */
internal class HomeActions(
    val openPlayer: (RecordingsRepository.RecordingItem) -> Unit,
    val share: (List<String>, SharePart) -> Unit,
    val shareClip: (RecordingsRepository.RecordingItem, Long?) -> Unit,
    val merge: (RecordingsRepository.RecordingItem) -> Unit,
    val takeApart: (RecordingsRepository.RecordingItem) -> Unit,
    val delete: (RecordingsRepository.RecordingItem) -> Unit,
    val toggleFavourite: (RecordingsRepository.RecordingItem) -> Unit,
)

/** The transcript status of [displayName], again after each change. */
private fun transcriptStatusOf(context: android.content.Context, displayName: String) =
    com.cyremex.callvault.data.transcripts.TranscriptRepository.transcript(context, displayName).let { flow ->
        kotlinx.coroutines.flow.flow {
            flow.collect { read ->
                val entry = (read as? com.cyremex.callvault.data.transcripts.TranscriptRepository.TranscriptRead.Read)?.transcript?.transcript
                emit(TranscriptStatus.of(entry?.state))
            }
        }
    }

/** Whether the "what's new" of this version is still to be shown; records it as shown. */
internal fun takeWhatsNew(model: HomeViewModel): Boolean {
    val seen = model.preferences.whatsNewSeenVersion
    val current = BuildConfig.VERSION_NAME
    if (seen == current) return false
    model.preferences.whatsNewSeenVersion = current
    // A first start has nothing new to tell.
    return seen != null
}
