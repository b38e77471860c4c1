package com.cyremex.callvault.ui.common

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.cyremex.callvault.data.SpeakerNames
import com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry

/**
 * Content of one transcript line. The line at index [active] is shown as active; the copy action
 * hands the speaker-prefixed, trimmed text of the line to [onCopy].
 */
class TranscriptItemContent(
    private val items: List<TranscriptSegmentEntry>,
    private val speakerNames: SpeakerNames,
    private val active: Int,
    private val playable: Boolean,
    private val onSeekTo: (Long) -> Unit,
    private val onCopy: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val segment = items[index]
            val speaker = speakerNames.of(segment.speaker)
            // An [active] outside the list's indices marks no line active. Copy turns the speaker
            // name Host and the text " hi " into "Host: hi", and drops the prefix when there is no
            // name. The callbacks are remembered, so they are rebuilt only when their keys change.
            TranscriptLine(
                segment = segment,
                speaker = speaker,
                isActive = index == active,
                // Jumps playback to the start of the line; only offered when [playable].
                onSeek = if (playable) remember(onSeekTo, segment) { { onSeekTo(segment.startMs) } } else null,
                onCopy = remember(speakerNames, segment, onCopy) {
                    { val name = speakerNames.of(segment.speaker); onCopy("${if (name != null) "$name: " else ""}${segment.text.trim()}") }
                },
            )
        }
    }
}
