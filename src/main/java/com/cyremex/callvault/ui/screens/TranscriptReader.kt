/*
 * Builds the transcript screen from three sources: the transcript read from TranscriptRepository,
 * the speaker channel map from SpeakerTurnsRepository, and a summary card state rebuilt from
 * WorkManager jobs and the stored summaries. Playback is owned by the caller, which passes the
 * PlaybackState in. From it the screen works out whether this recording is playing and which
 * segment is under the playhead, and it sends seeks, pause, share and delete back through the
 * callbacks. Confirming a speaker map stores it, then bumps a counter so the map is read again. A
 * spinner stays up until both the transcript and the speaker map are known.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cyremex.callvault.R
import com.cyremex.callvault.data.ChannelMap
import com.cyremex.callvault.data.SpeakerNames
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.transcripts.SpeakerTurnsRepository
import com.cyremex.callvault.data.transcripts.TranscriptRepository
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.onceTranscriptsExist
import com.cyremex.callvault.summary.CallSummary
import com.cyremex.callvault.summary.SummaryScheduler
import com.cyremex.callvault.system.copyToClipboard
import com.cyremex.callvault.ui.common.CvScaffold
import com.cyremex.callvault.ui.common.RecordingLabel
import com.cyremex.callvault.ui.common.SummaryCard
import com.cyremex.callvault.ui.common.SummaryCardState
import com.cyremex.callvault.ui.common.TranscriptView
import com.cyremex.callvault.ui.viewmodels.RecordingPlaybackController
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch

/**
 * A transcript read alongside its recording: the line being played is marked (and followed,
 * while "follow playback" is on), a tap on a line plays from there, a long press copies it with
 * its speaker's name. Above the lines: the call's summary card and the row that sets its speakers.
 */
@Composable
internal fun TranscriptReader(
    displayName: String,
    item: RecordingsRepository.RecordingItem?,
    playback: RecordingPlaybackController.PlaybackState,
    onPlayFrom: (Long) -> Unit,
    onPause: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // With a recording item the label comes from it; with a null item, as for a transcript with no
    // recording, it is built from the display name alone.
    val title = item?.let(RecordingLabel::of) ?: RecordingLabel.forName(displayName)
    // Keyed on displayName, so a new flow is made only when another call is shown; until it first
    // emits, the state is Unread, which keeps the spinner up.
    val read by remember(displayName) { TranscriptRepository.transcript(context, displayName) }
        .collectAsState(initial = TranscriptRepository.TranscriptRead.Unread)
    val labels = rememberLibrarySpeakerLabels()
    // The map the user gave for this call, else the one recent calls agree on; read again once the user sets it.
    var mapSet by remember { mutableIntStateOf(0) }
    // produceState restarts whenever displayName or mapSet changes, so bumping mapSet after a
    // confirm reads the map again. The Boolean is true only when a confirmed map exists; otherwise
    // the trusted map is used and flagged false. The value stays null until the first read ends.
    val speakers by produceState<Pair<ChannelMap, Boolean>?>(null, displayName, mapSet) {
        val confirmed = SpeakerTurnsRepository.confirmedMap(context, displayName)
        value = (confirmed ?: SpeakerTurnsRepository.trustedMap(context)) to (confirmed != null)
    }
    // names stays null while speakers is null, and the content branch below shows the spinner for
    // that case too.
    val names = speakers?.let { SpeakerNames(it.first, labels.you, title, labels.sideA, labels.sideB) }
    // Null until the flow first emits, and the card is left out while it is null.
    val summary by remember(displayName) { summaryCardState(context, displayName) }.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the follow choice across configuration changes. confirmDelete below
    // uses plain remember, so a rotation closes an open dialog.
    var follow by rememberSaveable { mutableStateOf(true) }
    var confirmDelete by remember { mutableStateOf(false) }
    // The recording must be the active URI and in PLAYING; a paused active recording counts as not
    // playing.
    val playing = item != null && playback.activeUri == item.uri &&
        playback.phase == RecordingPlaybackController.Phase.PLAYING
    // Unread or a null transcript gives an empty list. Sorting by start lets indexOfLast below
    // find the latest segment that has begun.
    val segments = (read as? TranscriptRepository.TranscriptRead.Read)?.transcript?.segments.orEmpty().sortedBy { it.startMs }
    // The marker follows position whenever this recording is the active URI, paused or not.
    // Example: starts 0, 4000 and 9000 ms with position 5200 gives index 1; a position before the
    // first start gives -1, as does another recording being active.
    val activeIndex = if (item != null && playback.activeUri == item.uri) {
        segments.indexOfLast { it.startMs <= playback.positionMs }
    } else {
        -1
    }

    CvScaffold(
        title = title,
        onBack = onBack,
        actions = {
            if (item != null) {
                // Resumes from the current position only when this recording is the active one.
                // Example: another recording stopped at 30000 ms, so this one plays from 0.
                IconButton(onClick = { if (playing) onPause() else onPlayFrom(playback.positionMs.takeIf { playback.activeUri == item.uri } ?: 0L) }) {
                    Icon(
                        if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = stringResource(if (playing) R.string.home_player_pause else R.string.home_player_play),
                    )
                }
            }
            IconButton(onClick = onShare) { Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.transcript_share)) }
            IconButton(onClick = { confirmDelete = true }) {
                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.transcript_delete))
            }
        },
    ) { padding ->
        when {
            // This must come before the empty branch, which casts read to Read and assumes it is
            // no longer Unread. The spinner box ignores the scaffold padding.
            read == TranscriptRepository.TranscriptRead.Unread || names == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // A Read with a null transcript shows "none"; a transcript with no segments shows "no
            // speech".
            segments.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(if ((read as TranscriptRepository.TranscriptRead.Read).transcript == null) R.string.transcript_none else R.string.transcript_no_speech),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            else -> TranscriptView(
                segments = segments,
                speakerNames = names,
                speakerMap = speakers!!.first,
                mapConfirmed = speakers!!.second,
                active = activeIndex,
                follow = follow && playing,
                playable = item != null,
                onSeekTo = onPlayFrom,
                onCopy = { text -> copyToClipboard(context, title, text) },
                onSpeakerMap = { map -> scope.launch { SpeakerTurnsRepository.confirm(context, displayName, map); mapSet++ } },
                contentPadding = PaddingValues(
                    start = 12.dp,
                    end = 12.dp,
                    top = padding.calculateTopPadding() + 4.dp,
                    bottom = padding.calculateBottomPadding() + 24.dp,
                ),
            ) {
                // The header passed to TranscriptView, drawn above the lines.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The follow switch appears only when there is a recording to play.
                    if (item != null) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.transcript_follow_playback), modifier = Modifier.weight(1f))
                            // This stores only the choice. TranscriptView gets follow ANDed with
                            // playing, so it scrolls only while this recording plays.
                            Switch(checked = follow, onCheckedChange = { follow = it })
                        }
                    }
                    summary?.let { state ->
                        SummaryCard(
                            state = state,
                            onCreate = { scope.launch { SummaryScheduler.create(context, displayName) } },
                            onRedo = { scope.launch { SummaryScheduler.redo(context, displayName) } },
                            onStop = { scope.launch { SummaryScheduler.stop(context) } },
                        )
                    }
                }
            }
        }
    }

    // The message changes when there is no recording item. onDelete runs only after the dialog has
    // been closed.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.transcript_delete_confirm_title)) },
            text = {
                Text(stringResource(if (item == null) R.string.transcript_delete_confirm_message_text_only else R.string.transcript_delete_confirm_message))
            },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete() }, content = deleteDialogConfirmLabel) },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = deleteDialogCancelLabel) },
        )
    }
}

/**
 * The summary card's state for [displayName], again on each change of its summary jobs or the
 * stored summaries: a job under way, else the stored summary, else a failed last job, else why
 * it can't be made, else offered.
 */
@OptIn(ExperimentalCoroutinesApi::class)
private fun summaryCardState(context: Context, displayName: String): Flow<SummaryCardState> = combine(
    WorkManager.getInstance(context).getWorkInfosByTagFlow(SummaryScheduler.tagOf(displayName)),
    onceTranscriptsExist(context, emptyList()) { it.summaryDao().observeAllDisplayNames() },
) { jobs, _ -> jobs }.mapLatest { jobs ->
    val running = jobs.firstOrNull { !it.state.isFinished }
    // mapLatest drops a computation still running when new input arrives. The second combined flow
    // only triggers a re-read, and its value is discarded. get is called only when exists reports
    // true.
    val stored = if (TranscriptDatabase.exists(context)) TranscriptDatabase.get(context).summaryDao().summary(displayName) else null
    // Order decides: an unfinished job wins over a stored summary, and that wins over a failed
    // job.
    when {
        // The first job not yet finished is used; unknown progress shows as 0 percent.
        running != null -> SummaryCardState.Running(SummaryScheduler.percentOf(running.progress) ?: 0)
        // A stored summary that does not parse shows Failed, even when no job failed.
        stored != null -> CallSummary.parse(stored.document)?.let { SummaryCardState.Ready(it) } ?: SummaryCardState.Failed
        // Only the state of the last job in the list is checked.
        jobs.lastOrNull()?.state == WorkInfo.State.FAILED -> SummaryCardState.Failed
        else -> SummaryScheduler.blocker(context, displayName)?.let { SummaryCardState.Blocked(it) } ?: SummaryCardState.Offered
    }
}
