package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.merge.MergePhase

/**
 * Shows a merge or an un-merge while it runs: the phase and the step, then the result. It can
 * only be closed once [MergeProgressState.finished].
 */
@Composable
fun MergeProgressDialog(
    state: MergeProgressState,
    onClose: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (state.finished) onClose() },
        title = {
            Text(stringResource(if (state.isUnMerge) R.string.unmerge_progress_title else R.string.merge_progress_title))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val line = when {
                    state.finished && state.isUnMerge -> stringResource(R.string.unmerge_progress_done)
                    state.finished -> stringResource(R.string.merge_progress_done)
                    state.isUnMerge -> stringResource(R.string.unmerge_progress_working)
                    state.phase == MergePhase.DOWNLOADING -> stringResource(R.string.merge_progress_downloading)
                    state.phase == MergePhase.DELETING_TEMP -> stringResource(R.string.merge_progress_cleaning_up)
                    else -> stringResource(R.string.merge_progress_working)
                }
                Text(line)
                if (!state.finished) {
                    if (state.total > 0) {
                        Text(
                            stringResource(R.string.merge_progress_step, state.current.coerceIn(1, state.total), state.total),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        LinearProgressIndicator(
                            progress = { state.current.toFloat() / state.total },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
                if (state.detail.isNotBlank()) {
                    Text(state.detail, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            if (state.finished) TextButton(onClick = onClose, content = MergeProgressDialogSingletons.closeText)
        },
    )
}
