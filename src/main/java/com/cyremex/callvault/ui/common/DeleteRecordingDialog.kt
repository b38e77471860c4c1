/*
 * Two confirmation dialogs for deleting recordings, one for a single item and one for a selection.
 * Both hand the chosen DeleteScope to onConfirm and leave the deletion itself to the caller. Each
 * keeps the picked scope in remembered state that starts at BOTH. A choice among DEVICE, DRIVE and
 * BOTH is offered only when a recording has both a localUri and a driveUri. The private
 * ScopeOption draws each choice as a radio row, and dismissing or cancelling only calls onDismiss.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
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
import com.cyremex.callvault.R
import com.cyremex.callvault.data.recordings.DeleteScope
import com.cyremex.callvault.data.recordings.RecordingsRepository
import androidx.compose.ui.unit.dp

/**
 * Confirms deleting one recording. A recording kept both on the phone and on Drive asks where
 * to delete it from; any other is deleted wherever it is.
 */
@Composable
fun DeleteRecordingDialog(
    item: RecordingsRepository.RecordingItem,
    onConfirm: (DeleteScope) -> Unit,
    onDismiss: () -> Unit,
) {
    // A recording counts as held in both places only when both URIs are set; this decides whether
    // the scope choice is shown and whether the picked scope is passed on.
    val both = item.localUri != null && item.driveUri != null
    // Keyed on item, so a dialog reused for another recording starts again at BOTH instead of
    // keeping the last pick.
    var scope by remember(item) { mutableStateOf(DeleteScope.BOTH) }
    // Shown beside the device and Drive options, since each of those removes this one file.
    val size = formatByteSize(item.sizeBytes)
    // The confirm button sends the picked scope only when the choice was offered; otherwise it
    // sends BOTH, which deletes the recording wherever it is held.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Filled.Delete, contentDescription = null) },
        title = { Text(stringResource(R.string.home_delete_confirm_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The first matching branch wins: both places, then Drive only, and everything
                // else (phone only, or neither URI set) gets the plain message.
                when {
                    both -> {
                        Text(stringResource(R.string.home_delete_scope_message))
                        ScopeOption(
                            stringResource(R.string.home_delete_scope_option_size, stringResource(R.string.home_bulk_delete_device_only), size),
                            scope == DeleteScope.DEVICE,
                        ) { scope = DeleteScope.DEVICE }
                        ScopeOption(
                            stringResource(R.string.home_delete_scope_option_size, stringResource(R.string.home_bulk_delete_drive_only), size),
                            scope == DeleteScope.DRIVE,
                        ) { scope = DeleteScope.DRIVE }
                        // Unlike the two single-place options, the BOTH option carries no size.
                        ScopeOption(stringResource(R.string.home_bulk_delete_both), scope == DeleteScope.BOTH) { scope = DeleteScope.BOTH }
                    }
                    // This branch is reached only when both is false, so a set driveUri here means
                    // the recording is on Drive alone.
                    item.driveUri != null && item.localUri == null -> Text(stringResource(R.string.home_delete_confirm_drive_message))
                    else -> Text(stringResource(R.string.home_delete_confirm_message))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(if (both) scope else DeleteScope.BOTH) }) {
                // The error colour marks the confirm action as destructive.
                Text(stringResource(R.string.home_delete), color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.general_cancel)) } },
    )
}

/**
 * Confirms deleting the selected recordings. When some of them are kept in both places, it asks
 * where to delete from, counting the recordings each choice reaches.
 */
@Composable
fun BulkDeleteRecordingsDialog(
    items: List<RecordingsRepository.RecordingItem>,
    onConfirm: (DeleteScope) -> Unit,
    onDismiss: () -> Unit,
) {
    // True when at least one selected recording is in both places; only then are the scope options
    // shown.
    val anyBoth = items.any { it.localUri != null && it.driveUri != null }
    // Keyed on items, so a changed selection resets to BOTH. When no option is shown, confirm
    // passes this BOTH default.
    var scope by remember(items) { mutableStateOf(DeleteScope.BOTH) }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Filled.Delete, contentDescription = null) },
        title = { Text(pluralStringResource(R.plurals.home_bulk_delete_title, items.size, items.size)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(stringResource(R.string.home_bulk_delete_message))
                if (anyBoth) {
                    Text(stringResource(R.string.home_bulk_delete_scope_message))
                    Text(stringResource(R.string.home_bulk_delete_scope_label), style = MaterialTheme.typography.labelLarge)
                    // A recording held in one place counts only toward that place. For example,
                    // with A on the phone only, B in both places and C on Drive only, onPhone is
                    // 2, onDrive is 2 and the BOTH option shows 3.
                    val onPhone = items.count { it.localUri != null }
                    val onDrive = items.count { it.driveUri != null }
                    ScopeOption(
                        stringResource(R.string.home_bulk_delete_option_count, stringResource(R.string.home_bulk_delete_device_only), onPhone),
                        scope == DeleteScope.DEVICE,
                    ) { scope = DeleteScope.DEVICE }
                    ScopeOption(
                        stringResource(R.string.home_bulk_delete_option_count, stringResource(R.string.home_bulk_delete_drive_only), onDrive),
                        scope == DeleteScope.DRIVE,
                    ) { scope = DeleteScope.DRIVE }
                    // BOTH reaches every selected recording, so its count is items.size.
                    ScopeOption(
                        stringResource(R.string.home_bulk_delete_option_count, stringResource(R.string.home_bulk_delete_both), items.size),
                        scope == DeleteScope.BOTH,
                    ) { scope = DeleteScope.BOTH }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(scope) }) {
                Text(stringResource(R.string.home_delete), color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.general_cancel)) } },
    )
}

/**
 * One labelled radio choice in a scope list; selection state and the change it makes are owned by
 * the caller.
 */
@Composable
private fun ScopeOption(label: String, selected: Boolean, onSelect: () -> Unit) {
    // selectable with Role.RadioButton makes the whole row the tap target and exposes it to
    // accessibility services as a radio button.
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, role = Role.RadioButton, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null onClick the radio takes no taps of its own, so the row's selectable stays
        // the single click target.
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
