/*
 * Lets the user mark a start and end on a recording's waveform, preview that span, cut it to a new
 * file and hand it to the share sheet, optionally with text. The screen composable builds the
 * range from a drag, an initial position or the whole recording, checked against a duration and
 * codec type read on the IO dispatcher. Sharing runs as one coroutine that moves a ClipWork state
 * through its steps. It cuts first, then shares at once, takes lines from an existing transcript,
 * transcribes only the cut, or starts and awaits a whole-call transcription. ShareBar renders that
 * state, and the private helpers at the end do the media reads and the cut.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.SpeakerNames
import com.cyremex.callvault.data.clips.ClipCutter
import com.cyremex.callvault.data.clips.ClipFiles
import com.cyremex.callvault.data.clips.ClipLine
import com.cyremex.callvault.data.clips.ClipNaming
import com.cyremex.callvault.data.clips.ClipRange
import com.cyremex.callvault.data.clips.ClipTranscriber
import com.cyremex.callvault.data.clips.ClipTranscript
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.transcripts.SpeakerTurnsRepository
import com.cyremex.callvault.data.transcripts.TranscriptRepository
import com.cyremex.callvault.data.transcripts.TranscriptStatus
import com.cyremex.callvault.system.shareClip
import com.cyremex.callvault.ui.common.CvCard
import com.cyremex.callvault.ui.common.CvScaffold
import com.cyremex.callvault.ui.common.RecordingLabel
import com.cyremex.callvault.ui.viewmodels.RecordingPlaybackController
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Suspends until the observed status satisfies the started predicate, then returns that status.
 */
internal suspend fun awaitStarted(statusNow: State<TranscriptStatus>): TranscriptStatus =
    snapshotFlow { statusNow.value }
        .first(startedPredicate())

/**
 * Cuts part of a recording and shares it, optionally with the transcript
 * lines that fall inside the chosen range.
 */
@Composable
fun ShareClipScreen(
    item: RecordingsRepository.RecordingItem,
    initialPositionMs: Long?,
    playback: RecordingPlaybackController.PlaybackState,
    peaks: FloatArray,
    flags: List<Long>,
    transcriptStatus: TranscriptStatus,
    onPlayFrom: (Long) -> Unit,
    onPause: () -> Unit,
    onSyncPosition: () -> Unit,
    onTranscribeWholeCall: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The share job runs in this scope, so it is cancelled when the screen leaves composition
    // rather than on each recomposition.
    val scope = rememberCoroutineScope()

    val speakerLabels = rememberLibrarySpeakerLabels()
    // Starts from the catalog duration and takes the measured one once it is known.
    val totalMs by produceState(
        initialValue = item.durationSeconds?.times(1000) ?: 0L,
        item.uri
    ) {
        // readDurationMs returns 0 on any failure, so only a positive reading replaces the catalog
        // value. Example: durationSeconds 95 starts totalMs at 95000; a measured 95320 then
        // replaces it, while a failed read leaves 95000.
        val measured = withContext(Dispatchers.IO) { readDurationMs(context, item) }
        if (measured > 0) value = measured
    }
    val mime by produceState<String?>(null, item.uri) {
        // Null means the type is still being read; a failed read becomes an empty string, so the
        // screen can tell loading apart from unreadable.
        value = withContext(Dispatchers.IO) { resolveMime(context, item) } ?: ""
    }

    // Set only by a waveform drag or the set-start and set-end buttons; null until then.
    var range by remember { mutableStateOf<ClipRange?>(null) }
    // Rebuilt on every composition against the current totalMs, so a range picked before the
    // measured duration arrives is rebuilt once it does. Without a user range it comes from
    // ClipRange.fromPosition, and without a position it covers the whole recording.
    val cutRange = range?.let { ClipRange.of(it.startMs, it.endMs, totalMs) }
        ?: initialPositionMs?.let { ClipRange.fromPosition(it, totalMs) }
        ?: ClipRange.whole(totalMs)

    // The recording's transcript, turned into clip lines with speaker names.
    val transcriptRead by remember(item.displayName) {
        // Keyed on displayName, so another recording gets its own flow; until that flow emits, the
        // state is Unread.
        TranscriptRepository.transcript(context, item.displayName)
    }.collectAsState(initial = TranscriptRepository.TranscriptRead.Unread)
    val transcriptLines by produceState(emptyList<ClipLine>(), transcriptRead) {
        // Any result other than Read, or a transcript without segments, yields an empty list.
        val transcript = (transcriptRead as? TranscriptRepository.TranscriptRead.Read)?.transcript
        val segments = transcript?.segments.orEmpty()
        val names = SpeakerNames(
            SpeakerTurnsRepository.trustedMap(context),
            speakerLabels.you,
            RecordingLabel.of(item) ?: item.displayName,
            speakerLabels.sideA,
            speakerLabels.sideB
        )
        // Each line keeps its segment's start and end, so lines can later be filtered against the
        // cut range by time.
        value = segments.map { segment ->
            ClipLine(segment.startMs, segment.endMs, segment.text, names.of(segment.speaker))
        }
    }

    val transcribed = transcriptStatus == TranscriptStatus.DONE
    // QUEUED and RUNNING both count as a whole-call run under way; a status that is none of these
    // three counts as neither done nor running.
    val callInProgress = transcriptStatus == TranscriptStatus.QUEUED ||
        transcriptStatus == TranscriptStatus.RUNNING

    // Keyed on transcribed, so whenever the status moves to or from DONE the switch resets: on
    // when a transcript exists, off otherwise.
    var withText by remember(transcribed) { mutableStateOf(transcribed) }
    var source by remember { mutableStateOf(TextSource.PART) }
    // Drives ShareBar and gates input; it is set by the share coroutine, by share and by the
    // cancel callback.
    var work by remember { mutableStateOf<ClipWork>(ClipWork.Idle) }
    // Holds the last successful cut so send-without-text can share it while text is pending or
    // after a text step has failed.
    var readyClip by remember { mutableStateOf<ClipCutter.Result?>(null) }
    // Kept so a new start, a cancel or a send-without-text can stop the running share coroutine.
    var shareJob by remember { mutableStateOf<Job?>(null) }

    // Read from inside the coroutines, which outlive the composition they were
    // started in.
    val latestTranscript = rememberUpdatedState(transcriptStatus)
    val latestLines = rememberUpdatedState(transcriptLines)
    val latestPlayback = rememberUpdatedState(playback)

    // Playback state is shared by all recordings; its position belongs to this screen only while
    // the active URI is this recording's.
    val isActive = playback.activeUri == item.uri
    val activePlayback = isActive &&
        playback.phase == RecordingPlaybackController.Phase.PLAYING

    // True from a preview tap until playback reaches the range end, is paused, or stops.
    var previewing by remember { mutableStateOf(false) }
    val latestRange = rememberUpdatedState(cutRange)

    // The end of the range is the end of the preview.
    LaunchedEffect(previewing) {
        // The effect restarts whenever previewing flips, so clearing the flag also cancels this
        // loop, besides the break below.
        if (!previewing) return@LaunchedEffect
        // Each check follows an onSyncPosition call and a 100 ms wait. Example: with endMs 42000,
        // a poll that sees positionMs 42050 pauses playback and ends the preview.
        onSyncPosition()
        delay(PREVIEW_POLL_MS)
        while (true) {
            val state = latestPlayback.value
            // Reading latestRange means an end mark moved mid-preview moves the stopping point
            // too.
            if (state.activeUri == item.uri && state.positionMs >= latestRange.value.endMs) {
                onPause()
                previewing = false
            }
            if (!previewing) break
            onSyncPosition()
            delay(PREVIEW_POLL_MS)
        }
    }
    // Playback that stops ends the preview.
    LaunchedEffect(activePlayback) {
        // Runs only when activePlayback changes, so a pause, a stop or another recording taking
        // over ends the preview.
        if (!activePlayback) previewing = false
    }

    // While any of these three runs, the range can't be dragged or re-marked and startSharing
    // returns early.
    val working = work == ClipWork.Cutting ||
        work == ClipWork.TranscribingPart ||
        work == ClipWork.WaitingForCall
    // Needs a known, non-empty codec type that ClipCutter accepts and a positive duration; while
    // the type is still loading the share button stays disabled.
    val shareable = mime != null && mime!!.isNotEmpty() && ClipCutter.canClip(mime!!) && totalMs > 0

    /** Hands the cut to the share sheet and returns to idle. */
    fun share(result: ClipCutter.Result, text: String?) {
        // Blank text is passed as null, so the share then carries the clip alone.
        context.shareClip(
            result.file,
            ClipCutter.shareMimeFor(result.mime),
            text?.takeIf(String::isNotBlank)
        )
        // Every path that shares goes through here, so this is what clears the progress from the
        // bar.
        work = ClipWork.Idle
    }

    // Called by the share button; runs the whole cut-and-text flow as one job stored in shareJob.
    fun startSharing() {
        // A null type means it is still loading; the click is dropped rather than queued.
        val mimeNow = mime ?: return
        if (working) return
        // Any earlier job is cancelled before a new cut starts, so two jobs never write work at
        // the same time.
        shareJob?.cancel()
        work = ClipWork.Cutting
        // cutRange, transcribed and callInProgress are the values from the composition that ran
        // the click; later status and lines are read through the rememberUpdatedState holders.
        shareJob = scope.launch {
            // The name falls back to the number, then to the display name without its extension,
            // so call_17.m4a gives call_17.
            val contactName = item.contactName ?: item.number
                ?: item.displayName.substringBeforeLast('.')
            val fileName = ClipNaming.fileName(
                contactName,
                cutRange,
                ClipCutter.extensionFor(mimeNow)
            )
            // The cut runs on the IO dispatcher; null from cutClip stands for any failure there,
            // already logged.
            val result = withContext(Dispatchers.IO) {
                cutClip(context, item, cutRange, fileName)
            }
            if (result == null) {
                work = ClipWork.CutFailed
                return@launch
            }
            // Stored before any text step, so a later text failure still leaves a clip to send.
            readyClip = result
            if (!withText) {
                share(result, null)
                return@launch
            }

            // The transcript already exists: give its lines a moment to load.
            if (transcribed) {
                // Waits up to 5000 ms for a non-empty list; on timeout the current list, possibly
                // empty, is used.
                val lines = withTimeoutOrNull(LINES_WAIT_MS) {
                    snapshotFlow { latestLines.value }.first { it.isNotEmpty() }
                } ?: latestLines.value
                share(result, ClipTranscript.render(ClipTranscript.linesIn(lines, cutRange)))
                return@launch
            }

            // Only the cut part is transcribed.
            if (source == TextSource.PART && !callInProgress) {
                // Only reached when the part source is picked and no whole-call run is queued or
                // running; otherwise a PART choice falls through to waiting on that run.
                work = ClipWork.TranscribingPart
                // Each outcome other than Done leaves the cut in readyClip and shows a message,
                // from which the user can cancel or send without text.
                when (val text = ClipTranscriber.transcribe(context, result, cutRange)) {
                    is ClipTranscriber.Outcome.Done ->
                        share(result, ClipTranscript.render(text.lines))
                    ClipTranscriber.Outcome.Busy ->
                        work = ClipWork.TextProblem(R.string.share_clip_busy)
                    ClipTranscriber.Outcome.NotSetUp ->
                        work = ClipWork.TextProblem(R.string.share_clip_not_set_up)
                    is ClipTranscriber.Outcome.Failed ->
                        work = ClipWork.TextProblem(R.string.share_clip_transcribe_failed)
                }
                return@launch
            }

            // The whole call is transcribed, then the lines in the range are taken.
            work = ClipWork.WaitingForCall
            // Reached with WHOLE_CALL picked, or with either source while a run is already queued
            // or running; in that second case no new run is requested.
            if (!callInProgress) {
                // From here the status must reach QUEUED, RUNNING or DONE within 120000 ms, or the
                // text step fails.
                onTranscribeWholeCall()
                // Wait for the whole-call transcription to start.
                val started = withTimeoutOrNull(START_WAIT_MS) {
                    // DONE counts too, so a run that finishes before the first sample isn't taken
                    // for one that never began; the wait below then returns at once.
                    snapshotFlow { latestTranscript.value }.first {
                        it == TranscriptStatus.QUEUED ||
                            it == TranscriptStatus.RUNNING ||
                            it == TranscriptStatus.DONE
                    }
                }
                // Null means the timeout passed without any of those statuses.
                if (started == null) {
                    work = ClipWork.TextProblem(R.string.share_clip_transcribe_failed)
                    return@launch
                }
            }
            // No timeout here: the wait lasts while the run stays QUEUED or RUNNING, and ends only
            // by a status change or by the job being cancelled.
            val ended = snapshotFlow { latestTranscript.value }.first {
                it != TranscriptStatus.QUEUED && it != TranscriptStatus.RUNNING
            }
            // Any end status other than DONE gives the same message as a failed part
            // transcription.
            if (ended != TranscriptStatus.DONE) {
                work = ClipWork.TextProblem(R.string.share_clip_transcribe_failed)
                return@launch
            }
            // Unlike the transcribed branch, a timeout here shares with no lines rather than with
            // the current list.
            val lines = withTimeoutOrNull(LINES_WAIT_MS) {
                snapshotFlow { latestLines.value }.first { it.isNotEmpty() }
            } ?: emptyList()
            share(result, ClipTranscript.render(ClipTranscript.linesIn(lines, cutRange)))
        }
    }

    // Send-without-text cancels the job first so it can't share a second time, then sends
    // readyClip if one exists; cancel only drops back to Idle.
    CvScaffold(
        title = stringResource(R.string.share_clip_title),
        modifier = modifier.fillMaxSize(),
        subtitle = RecordingLabel.of(item) ?: item.displayName,
        onBack = onBack,
        bottomBar = {
            ShareBar(
                lengthMs = cutRange.lengthMs,
                work = work,
                enabled = shareable,
                onShare = ::startSharing,
                onShareWithoutText = {
                    shareJob?.cancel()
                    readyClip?.let { share(it, null) }
                },
                onCancel = {
                    shareJob?.cancel()
                    work = ClipWork.Idle
                },
                progress = { ClipTranscriber.progressPercent().toInt() }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Copied to a local so the null and empty checks can smart-cast.
            val currentMime = mime
            // While the type is still null the editor is shown; only an empty or unsupported type
            // swaps it for the notice.
            if (currentMime != null && (currentMime.isEmpty() || !ClipCutter.canClip(currentMime))) {
                CvCard {
                    Text(
                        text = stringResource(R.string.share_clip_cannot),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                CvCard {
                    // While this recording is the active one, the waveform shows
                    // where playback is.
                    val position = playback.positionMs.takeIf { isActive }
                    // Drags are dropped while working, so the range shown stays the one being cut
                    // or described.
                    ClipRangeWaveform(
                        peaks,
                        totalMs,
                        cutRange,
                        flags,
                        position,
                        { dragged: ClipRange -> if (!working) range = dragged }
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        TimeLabel(R.string.share_clip_start, cutRange.startMs)
                        TimeLabel(R.string.share_clip_length, cutRange.lengthMs)
                        TimeLabel(R.string.share_clip_end, cutRange.endMs)
                    }
                }

                // The marks are set from where playback is.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedButton(
                        onClick = { range = cutRange.withStart(playback.positionMs, totalMs) },
                        modifier = Modifier.weight(1f),
                        enabled = isActive && !working
                    ) { Text(stringResource(R.string.share_clip_set_start)) }

                    // Pauses if this recording is playing; otherwise plays from the range start
                    // and turns on the preview loop that stops at the range end.
                    FilledIconButton(
                        onClick = {
                            if (activePlayback) {
                                onPause()
                            } else {
                                onPlayFrom(cutRange.startMs)
                                previewing = true
                            }
                        },
                        modifier = Modifier.size(52.dp)
                    ) {
                        Icon(
                            imageVector = if (activePlayback) Icons.Filled.Pause
                            else Icons.Filled.PlayArrow,
                            contentDescription = stringResource(
                                if (activePlayback) R.string.share_clip_pause
                                else R.string.share_clip_preview
                            )
                        )
                    }

                    // Same gate as set start: this recording must be active and nothing running.
                    OutlinedButton(
                        onClick = { range = cutRange.withEnd(playback.positionMs, totalMs) },
                        modifier = Modifier.weight(1f),
                        enabled = playback.activeUri == item.uri && !working
                    ) { Text(stringResource(R.string.share_clip_set_end)) }
                }

                Text(
                    text = stringResource(R.string.share_clip_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )

                // The lines that fall in the range, as a count.
                val linesInPart = if (transcribed) {
                    // Filtered by time on each composition; -1 tells TranscriptChoice there is
                    // nothing to count from.
                    ClipTranscript.linesIn(transcriptLines, cutRange).size
                } else -1
                TranscriptChoice(
                    include = withText,
                    onInclude = { withText = it },
                    transcribed = transcribed,
                    callInProgress = callInProgress,
                    linesInPart = linesInPart,
                    source = source,
                    onSource = { source = it }
                )
            }
        }
    }
}

/** A caption over a clock time. */
@Composable
private fun TimeLabel(label: Int, ms: Long) {
    // Uses ClipRange.clock, the same formatter the share button uses for the clip length.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = stringResource(label),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = ClipRange.clock(ms),
            style = MaterialTheme.typography.titleSmall
        )
    }
}

/** Whether the clip goes out with its text, and where that text comes from. */
@Composable
private fun TranscriptChoice(
    include: Boolean,
    onInclude: (Boolean) -> Unit,
    transcribed: Boolean,
    callInProgress: Boolean,
    /** -1 while there is no transcript to count from. */
    linesInPart: Int,
    source: TextSource,
    onSource: (TextSource) -> Unit
) {
    CvCard {
        // The whole row toggles, so the Switch gets no handler of its own and the row carries the
        // switch role.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = include, role = Role.Switch, onValueChange = onInclude),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.share_clip_include_text),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f)
            )
            Switch(checked = include, onCheckedChange = null)
        }

        // With text off, the messages and source options are hidden.
        if (!include) return@CvCard

        // Order matters: a transcript with no lines in the range is reported before the ready
        // message, and a run in progress hides the choice because startSharing awaits that run
        // whatever is picked. Example: transcribed with linesInPart 3 gives the ready message.
        val message = when {
            transcribed && linesInPart == 0 -> R.string.share_clip_text_none_in_part
            transcribed -> R.string.share_clip_text_ready
            callInProgress -> R.string.share_clip_text_call_running
            else -> null
        }
        if (message != null) {
            Text(
                text = stringResource(message),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            // The options appear only with no transcript and no run under way, the one case where
            // source changes what startSharing does.
            Column(Modifier.selectableGroup()) {
                SourceOption(
                    selected = source == TextSource.PART,
                    title = R.string.share_clip_transcribe_part,
                    detail = R.string.share_clip_transcribe_part_detail
                ) { onSource(TextSource.PART) }
                SourceOption(
                    selected = source == TextSource.WHOLE_CALL,
                    title = R.string.share_clip_transcribe_whole,
                    detail = R.string.share_clip_transcribe_whole_detail
                ) { onSource(TextSource.WHOLE_CALL) }
            }
        }
    }
}

/**
 * The row holds the click and the radio role, so the RadioButton gets a null handler and the whole
 * row is one target.
 */
@Composable
private fun SourceOption(
    selected: Boolean,
    title: Int,
    detail: Int,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(stringResource(title), style = MaterialTheme.typography.bodyMedium)
            Text(
                text = stringResource(detail),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** Share button while idle, progress plus escape hatch while busy. */
@Composable
private fun ShareBar(
    lengthMs: Long,
    work: ClipWork,
    enabled: Boolean,
    onShare: () -> Unit,
    onShareWithoutText: () -> Unit,
    onCancel: () -> Unit,
    progress: () -> Int
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Busy states show progress, a text problem offers cancel or send without text, and idle
        // or failed show the share button.
        when (work) {
            ClipWork.Cutting,
            ClipWork.TranscribingPart,
            ClipWork.WaitingForCall -> {
                // Polls the progress while the part is transcribed.
                var percent by remember { mutableStateOf(0) }
                // The work read inside the loop is the value this effect was launched with, so it
                // polls only for TranscribingPart and stops when a new key cancels it; percent
                // starts at 0 and refreshes every 500 ms.
                LaunchedEffect(work) {
                    while (work == ClipWork.TranscribingPart) {
                        percent = progress()
                        delay(500)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = when (work) {
                            ClipWork.Cutting -> stringResource(R.string.share_clip_working_cut)
                            ClipWork.TranscribingPart ->
                                stringResource(R.string.share_clip_working_part, percent)
                            else -> stringResource(R.string.share_clip_working_call)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f)
                    )
                }
                // Hidden while cutting, since the new cut doesn't exist yet.
                if (work != ClipWork.Cutting) {
                    TextButton(onClick = onShareWithoutText, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.share_clip_send_without_text))
                    }
                }
            }

            is ClipWork.TextProblem -> {
                // The cut is ready: it can still go out without text.
                Text(
                    text = stringResource(work.message),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.share_clip_cancel))
                    }
                    Button(onClick = onShareWithoutText, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.share_clip_send_without_text))
                    }
                }
            }

            ClipWork.Idle,
            ClipWork.CutFailed -> {
                // CutFailed keeps the share button, so a retry starts a fresh cut.
                if (work == ClipWork.CutFailed) {
                    Text(
                        text = stringResource(R.string.share_clip_failed),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // enabled is the screen's shareable flag, off while the type or duration is
                // missing or unsupported.
                Button(
                    onClick = onShare,
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    // The label shows the clip length through ClipRange.clock.
                    Text(stringResource(R.string.share_clip_share, ClipRange.clock(lengthMs)))
                }
            }
        }
    }
}

/** How long to wait for transcript lines after the status allows them. */
private const val LINES_WAIT_MS = 5000L

/** Polling interval while previewing. */
private const val PREVIEW_POLL_MS = 100L

/** How long to wait for the whole-call transcription to start. */
private const val START_WAIT_MS = 120000L

/**
 * Log tag for the cut failures reported by cutClip.
 */
private const val TAG = "CV:ShareClip"

/**
 * Returns 0 when the source can't be opened or the duration key is missing or not a number; the
 * caller then keeps its catalog duration.
 */
private fun readDurationMs(context: Context, item: RecordingsRepository.RecordingItem): Long {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, item.uri)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
    } catch (e: Exception) {
        0L
    } finally {
        // Released in finally, so the retriever is freed after success and failure alike.
        retriever.release()
    }
}

/**
 * The recording's codec type, which canClip checks; null when the file can't be read.
 */
private fun resolveMime(context: Context, item: RecordingsRepository.RecordingItem): String? =
    ClipCutter.mimeOf(context, item.uri)

/**
 * Creating the output file happens inside runCatching too, so a failure there also yields null,
 * after a warning with the exception message.
 */
private suspend fun cutClip(
    context: Context,
    item: RecordingsRepository.RecordingItem,
    range: ClipRange,
    fileName: String
): ClipCutter.Result? =
    runCatching { ClipCutter.cut(context, item.uri, range, ClipFiles.newFile(context, fileName)) }
        .onFailure { AppLogger.w(TAG, "Clip failed: ${it.message}") }
        .getOrNull()
