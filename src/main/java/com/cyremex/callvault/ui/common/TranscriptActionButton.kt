package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.transcripts.TranscriptStatus

/**
 * The transcript action of one recording, by its [status]: transcribe it when it has none, a
 * spinner while it is queued or running (with [progressPercent] once reported), open it when
 * done (only when [onViewTranscripts] is set), and try again after a failure.
 */
@Composable
fun TranscriptActionButton(
    status: TranscriptStatus,
    onTranscribeAll: () -> Unit,
    onViewTranscripts: (() -> Unit)?,
    onRetry: () -> Unit,
    progressPercent: Int,
) {
    when (status) {
        TranscriptStatus.NONE -> FilledTonalButton(onClick = onTranscribeAll) {
            Text(stringResource(R.string.transcript_action_transcribe_short))
        }
        TranscriptStatus.QUEUED, TranscriptStatus.RUNNING -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                // A queued job, or a running one that has not reported yet, reads as busy.
                text = if (status == TranscriptStatus.RUNNING && progressPercent > 0) {
                    stringResource(R.string.transcribing_pill_percent, progressPercent)
                } else {
                    stringResource(R.string.transcript_action_busy)
                },
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        TranscriptStatus.DONE -> if (onViewTranscripts != null) {
            TextButton(onClick = onViewTranscripts) {
                Text(stringResource(R.string.transcript_action_open))
            }
        }
        TranscriptStatus.FAILED -> TextButton(onClick = onRetry) {
            Text(stringResource(R.string.transcript_action_retry), color = MaterialTheme.colorScheme.error)
        }
    }
}
