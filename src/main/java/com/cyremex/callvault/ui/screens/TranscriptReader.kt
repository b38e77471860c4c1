package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.SpeakerNames
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.transcripts.SpeakerTurnsRepository
import com.cyremex.callvault.data.transcripts.TranscriptRepository
import com.cyremex.callvault.system.copyToClipboard
import com.cyremex.callvault.ui.common.CvScaffold
import com.cyremex.callvault.ui.common.RecordingLabel
import com.cyremex.callvault.ui.common.TranscriptLine
import com.cyremex.callvault.ui.viewmodels.RecordingPlaybackController

/**
 * A transcript read alongside its recording: the line being played is marked (and followed,
 * while "follow playback" is on), a tap on a line plays from there, a long press copies it with
 * its speaker's name.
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
    val title = item?.let(RecordingLabel::of) ?: RecordingLabel.forName(displayName)
    val read by remember(displayName) { TranscriptRepository.transcript(context, displayName) }
        .collectAsState(initial = TranscriptRepository.TranscriptRead.Unread)
    val labels = rememberLibrarySpeakerLabels()
    val names by produceState<SpeakerNames?>(null, displayName) {
        value = SpeakerNames(SpeakerTurnsRepository.trustedMap(context), labels.you, title, labels.sideA, labels.sideB)
    }
    var follow by rememberSaveable { mutableStateOf(true) }
    var confirmDelete by remember { mutableStateOf(false) }
    val playing = item != null && playback.activeUri == item.uri &&
        playback.phase == RecordingPlaybackController.Phase.PLAYING
    val segments = (read as? TranscriptRepository.TranscriptRead.Read)?.transcript?.segments.orEmpty().sortedBy { it.startMs }
    val activeIndex = if (item != null && playback.activeUri == item.uri) {
        segments.indexOfLast { it.startMs <= playback.positionMs }
    } else {
        -1
    }
    val listState = rememberLazyListState()
    LaunchedEffect(activeIndex, follow) {
        if (follow && playing && activeIndex >= 0) listState.animateScrollToItem(activeIndex + 1)
    }

    CvScaffold(
        title = title,
        onBack = onBack,
        actions = {
            if (item != null) {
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
            read == TranscriptRepository.TranscriptRead.Unread -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            segments.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(if ((read as TranscriptRepository.TranscriptRead.Read).transcript == null) R.string.transcript_none else R.string.transcript_no_speech),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            else -> LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 12.dp,
                    end = 12.dp,
                    top = padding.calculateTopPadding() + 4.dp,
                    bottom = padding.calculateBottomPadding() + 24.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                if (item != null) {
                    item {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.transcript_follow_playback), modifier = Modifier.weight(1f))
                            Switch(checked = follow, onCheckedChange = { follow = it })
                        }
                    }
                }
                itemsIndexed(segments, key = { i, s -> "$i:${s.startMs}" }) { index, segment ->
                    val speaker = names?.of(segment.speaker)
                    TranscriptLine(
                        segment = segment,
                        speaker = speaker,
                        isActive = index == activeIndex,
                        onSeek = item?.let { { onPlayFrom(segment.startMs) } },
                        onCopy = {
                            copyToClipboard(context, title, (speaker?.let { "$it: " }.orEmpty()) + segment.text.trim())
                        },
                    )
                }
            }
        }
    }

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
