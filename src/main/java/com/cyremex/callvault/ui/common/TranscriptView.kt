package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.ChannelMap
import com.cyremex.callvault.data.SpeakerNames
import com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry

/**
 * A transcript's lines under a [header] (the reader's own rows), with the speaker names of
 * [speakerNames]. The line at [active] is marked, and followed while [follow] is on. Where the
 * lines have speakers, a row lets the user set them: which one is you while [speakerMap] is
 * unknown, swap or confirm a guessed map, swap a confirmed one; [onSpeakerMap] gets the map
 * to store.
 */
@Composable
fun TranscriptView(
    segments: List<TranscriptSegmentEntry>,
    speakerNames: SpeakerNames,
    speakerMap: ChannelMap,
    mapConfirmed: Boolean,
    active: Int,
    follow: Boolean,
    playable: Boolean,
    onSeekTo: (Long) -> Unit,
    onCopy: (String) -> Unit,
    onSpeakerMap: (ChannelMap) -> Unit,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    header: @Composable () -> Unit = {},
) {
    val hasSpeakers = segments.any { speakerNames.of(it.speaker) != null }
    // The header and the speakers row come before the first line.
    val firstLine = if (hasSpeakers) 2 else 1
    LaunchedEffect(active, follow) {
        if (follow && active >= 0) state.animateScrollToItem(active + firstLine)
    }
    val lineContent = TranscriptItemContent(segments, speakerNames, active, playable, onSeekTo, onCopy)
    val itemKey = TranscriptItemKey({ index, segment -> "$index:${(segment as TranscriptSegmentEntry).startMs}" }, segments)
    LazyColumn(
        state = state,
        modifier = modifier.fillMaxSize(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        item(key = "header") { header() }
        if (hasSpeakers) {
            item(key = "speakers") { SpeakerMapRow(speakerNames, speakerMap, mapConfirmed, onSpeakerMap) }
        }
        items(
            count = segments.size,
            key = { index -> itemKey(index) ?: index },
            contentType = TranscriptContentType(segments),
        ) { index -> lineContent.invoke(this, index) }
    }
}

@Composable
private fun SpeakerMapRow(
    speakerNames: SpeakerNames,
    map: ChannelMap,
    confirmed: Boolean,
    onSpeakerMap: (ChannelMap) -> Unit,
) {
    val swapped = if (map == ChannelMap.A_IS_FAR) ChannelMap.B_IS_FAR else ChannelMap.A_IS_FAR
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        when {
            // Unknown: the names are Speaker A and B, and the one picked is the near side.
            map == ChannelMap.UNKNOWN -> {
                Hint(stringResource(R.string.transcript_speakers_which_is_you))
                Row {
                    TextButton(onClick = { onSpeakerMap(ChannelMap.B_IS_FAR) }) { Text(speakerNames.of("A").orEmpty()) }
                    TextButton(onClick = { onSpeakerMap(ChannelMap.A_IS_FAR) }) { Text(speakerNames.of("B").orEmpty()) }
                }
            }
            !confirmed -> {
                Hint(stringResource(R.string.transcript_speakers_guessed))
                Row {
                    TextButton(onClick = { onSpeakerMap(swapped) }, content = ComposableSingletonsTranscriptView.swapSpeakersText)
                    TextButton(onClick = { onSpeakerMap(map) }, content = ComposableSingletonsTranscriptView.namesCorrectText)
                }
            }
            else -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = { onSpeakerMap(swapped) }, content = ComposableSingletonsTranscriptView.swapNamesText)
            }
        }
    }
}

@Composable
private fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
