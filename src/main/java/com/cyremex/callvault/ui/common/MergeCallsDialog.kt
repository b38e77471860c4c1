package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.recordings.RecordingsRepository

/**
 * Picks the recordings of the same call to join with [primary]. [candidates] are the other
 * recordings of that call, all ticked at first; [keepOriginals] is the setting that decides
 * whether the parts stay after the merge. [onConfirm] gets the ticked names, oldest first.
 */
@Composable
fun MergeCallsDialog(
    primary: RecordingsRepository.RecordingItem,
    candidates: List<RecordingsRepository.RecordingItem>,
    keepOriginals: Boolean,
    onConfirm: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    var picked by remember(candidates) { mutableStateOf(candidates.map { it.displayName }.toSet()) }
    val chosen = candidates.filter { it.displayName in picked }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.merge_title)) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (candidates.isEmpty()) {
                    Text(stringResource(R.string.merge_no_candidates))
                    return@Column
                }
                Text(stringResource(R.string.merge_pick_hint))
                // The primary is always part of the merge and cannot be unticked.
                MergeRow(primary, checked = true, enabled = false, onToggle = {})
                for (candidate in candidates) {
                    MergeRow(candidate, checked = candidate.displayName in picked, enabled = true) {
                        picked = if (candidate.displayName in picked) picked - candidate.displayName else picked + candidate.displayName
                    }
                }
                Text(
                    stringResource(R.string.merge_primary_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (chosen.isNotEmpty()) {
                    Text(pluralStringResource(R.plurals.merge_summary, chosen.size + 1, chosen.size + 1))
                    Text(
                        stringResource(if (keepOriginals) R.string.merge_note_will_keep else R.string.merge_note_will_delete),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if ((chosen + primary).any { it.localUri == null }) {
                        Text(
                            stringResource(R.string.merge_only_in_drive),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(chosen.map { it.displayName }) },
                enabled = chosen.isNotEmpty(),
                content = MergeCallsDialogSingletons.mergeConfirmText,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = MergeCallsDialogSingletons.mergeCancelText) },
    )
}

/** One recording in the merge list: its label and when it started. */
@Composable
private fun MergeRow(
    item: RecordingsRepository.RecordingItem,
    checked: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = { onToggle() }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        Column(Modifier.weight(1f)) {
            Text(RecordingLabel.of(item) ?: item.displayName, fontWeight = FontWeight.Medium)
            item.displayDate?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Confirms taking a merged recording apart into the parts listed by [partLabels].
 */
@Composable
fun UnMergeDialog(
    partLabels: List<String>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.unmerge_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.unmerge_message))
                for (label in partLabels) {
                    Text("• $label", style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm, content = MergeCallsDialogSingletons.unmergeConfirmText) },
        dismissButton = { TextButton(onClick = onDismiss, content = MergeCallsDialogSingletons.unmergeCancelText) },
    )
}
