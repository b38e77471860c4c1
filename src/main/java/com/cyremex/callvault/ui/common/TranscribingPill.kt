/*
 * Tracks transcription jobs in WorkManager and shows them as a small tappable pill, with a bottom
 * sheet for details and stopping. rememberTranscribingPillState watches two unique work queues,
 * picks the first RUNNING entry and turns its progress Data into a TranscribingPillState.
 * TranscribingPill draws that state, using label to choose the text for each variant.
 * TranscribingSheet takes a state plus the recordings list and shows the current file, the
 * remaining count for batches and a Stop button. Data flows one way only: WorkInfo, then pill
 * state, then the composables.
 */
package com.cyremex.callvault.ui.common

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cyremex.callvault.R
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.transcription.TranscriptionScheduler
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Observes transcription [WorkInfo] and emits a [TranscribingPillState]: finds the first
 * RUNNING worker across the sweep queue and the "transcribe now" queue, then maps its
 * progress Data to [TranscribingPillState.from].
 */
@Composable
fun rememberTranscribingPillState(): State<TranscribingPillState> {
    val context = LocalContext.current
    // Keyed on context, so recompositions reuse one WorkManager instance and a new context
    // triggers a fresh lookup.
    val wm = remember(context) { WorkManager.getInstance(context) }
    // The state starts Hidden and stays Hidden until the combined flow first emits; a new wm
    // restarts the collection.
    return produceState<TranscribingPillState>(
        initialValue = TranscribingPillState.Hidden,
        key1 = wm,
    ) {
        // Only work enqueued under these exact unique names is observed.
        val sweepFlow = wm.getWorkInfosForUniqueWorkFlow("cv_transcription_sweep")
        val foreFlow = wm.getWorkInfosForUniqueWorkFlow("cv_transcription_now")
        // combine emits only after both flows have emitted once. Sweep entries come first in a +
        // b, so the sweep worker wins when both queues are running; with nothing running the
        // result is null.
        combine(sweepFlow, foreFlow) { a, b ->
            (a + b).firstOrNull { it.state == WorkInfo.State.RUNNING }
        }.collect { info ->
            value = info.toPillState()
        }
    }
}

/**
 * A null value means no worker is running. Because of the RUNNING filter above, the first argument
 * is true whenever this is non-null.
 */
private fun WorkInfo?.toPillState(): TranscribingPillState {
    if (this == null) return TranscribingPillState.Hidden
    // Missing keys fall back to defaults. Progress with no keys yields completed 0, total 0,
    // current null and percent 0.
    val p = progress
    return TranscribingPillState.from(
        state == WorkInfo.State.RUNNING,
        p.getInt("completed", 0),
        p.getInt("total", 0),
        p.getString("current"),
        p.getInt("percent", 0),
    )
}

/**
 * A compact "N of M" transcription indicator. Renders nothing when
 * [state] is [TranscribingPillState.Hidden]. Tapping the pill invokes [onClick].
 */
@Composable
fun TranscribingPill(
    state: TranscribingPillState,
    onClick: () -> Unit,
) {
    // The early return emits no layout, so a hidden pill takes up no space.
    if (state == TranscribingPillState.Hidden) return
    val accent = MaterialTheme.colorScheme.primary
    Surface(
        shape = CircleShape,
        color = accent.copy(alpha = 0.12f),
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // No progress value is passed, so the spinner is indeterminate and the numbers appear
            // only in the text.
            CircularProgressIndicator(
                modifier = Modifier.size(13.dp),
                color = accent,
                trackColor = accent.copy(alpha = 0.2f),
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = label(state),
                color = accent,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
private fun label(state: TranscribingPillState): String = when (state) {
    // Hidden and Starting both show the generic working text.
    TranscribingPillState.Hidden,
    TranscribingPillState.Starting,
    -> stringResource(R.string.transcribing_pill_working)
    is TranscribingPillState.Single -> {
        // A percent of 0 is treated as no reported percent. For example, percent 40 shows the
        // percent string with 40, while 0 falls back to the working text.
        if (state.percent > 0) {
            stringResource(R.string.transcribing_pill_percent, state.percent)
        } else {
            stringResource(R.string.transcribing_pill_working)
        }
    }
    is TranscribingPillState.Batch -> {
        // With position 2, total 5 and percent 30, the label is formatted from 2, 5 and 30. With
        // percent 0, only 2 and 5 are used.
        if (state.percent > 0) {
            stringResource(
                R.string.transcribing_pill_progress_percent,
                state.position,
                state.total,
                state.percent,
            )
        } else {
            stringResource(R.string.transcribing_pill_progress, state.position, state.total)
        }
    }
}

/**
 * Tap-through sheet showing what's transcribing right now (or "starting...") with a Stop
 * button. [recordings] is used to resolve the display label for the in-flight file's
 * name (a raw on-disk filename) via [RecordingLabel.forDisplayName].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranscribingSheet(
    state: TranscribingPillState,
    recordings: List<RecordingsRepository.RecordingItem>,
    onDismiss: () -> Unit,
    onStopped: () -> Unit,
) {
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Only Single and Batch carry a current file name; every other state yields null here.
    val currentName = when (state) {
        is TranscribingPillState.Single -> state.current
        is TranscribingPillState.Batch -> state.current
        else -> null
    }
    // A null name skips the lookup, so the text below falls back to the starting string.
    val displayLabel = currentName?.let { RecordingLabel.forDisplayName(recordings, it) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.transcribing_sheet_title),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = displayLabel ?: stringResource(R.string.transcribing_sheet_starting),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (state is TranscribingPillState.Batch) {
                // For total 5 and position 2 this gives 3. A position past the total gives 0
                // rather than a negative count.
                val remaining = (state.total - state.position).coerceAtLeast(0)
                Text(
                    text = stringResource(R.string.transcribing_sheet_remaining, remaining),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The scope belongs to the sheet's composition, so its coroutines are cancelled when
            // the sheet leaves composition.
            val scope = rememberCoroutineScope()
            // stopNow runs in a launched coroutine and onStopped is called right away, without
            // waiting for the stop to finish.
            TextButton(
                onClick = {
                    scope.launch { TranscriptionScheduler.stopNow(context) }
                    onStopped()
                },
            ) { Text(stringResource(R.string.transcribing_sheet_stop)) }
        }
    }
}
