/*
 * Renders a stateless confirmation dialog for deleting checked library rows: the page picks the
 * title, the chosen prompt picks the body, and one prompt adds a warning. Confirm, cancel and
 * outside-dismiss only invoke the callbacks, so the caller must hide the dialog itself.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyremex.callvault.R
import com.cyremex.callvault.data.transcripts.LibraryRowActions

/**
 * The bulk-delete confirmation prompt for checked Transcripts / Summaries.
 * The title is pluralized to [count]; the body depends on the prompt that
 * [LibraryRowActions.bulkPrompt] picks for [page] and [textOnlyCount], and for
 * [LibraryRowActions.BulkPrompt.TranscriptsSomeAllThatIsLeft] adds a warning counting [textOnlyCount].
 */
@Composable
fun LibraryBulkDeleteDialog(
    page: LibraryRowActions.Page,
    count: Int,
    textOnlyCount: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Computed from page and textOnlyCount only; count affects just the title.
    val prompt = LibraryRowActions.bulkPrompt(page, textOnlyCount)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The same confirm label is used for both pages.
                Text(stringResource(R.string.library_bulk_delete_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.delete_recording_cancel)) }
        },
        icon = { Icon(Icons.Filled.Delete, contentDescription = null) },
        title = {
            val titleRes = when (page) {
                // There is no else branch, so a new Page value will not compile until it gets a
                // title here.
                LibraryRowActions.Page.Transcripts -> R.plurals.library_bulk_delete_transcripts_title
                // count is both the plural selector and the format argument, so a count of 1 picks
                // the singular form.
                LibraryRowActions.Page.Summaries -> R.plurals.library_bulk_delete_summaries_title
            }
            Text(pluralStringResource(titleRes, count, count))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    when (prompt) {
                        // Only the Summaries prompt gets its own body; every other prompt, the
                        // warning one included, shares the transcripts message.
                        LibraryRowActions.BulkPrompt.Summaries -> stringResource(R.string.library_bulk_delete_summaries_message)
                        else -> stringResource(R.string.library_bulk_delete_transcripts_message)
                    },
                )
                // For example, a textOnlyCount of 3 adds the plural warning formatted with 3,
                // shown in the theme's error color.
                if (prompt == LibraryRowActions.BulkPrompt.TranscriptsSomeAllThatIsLeft) {
                    Text(
                        pluralStringResource(
                            R.plurals.library_bulk_delete_text_only_warning,
                            textOnlyCount,
                            textOnlyCount,
                        ),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
    )
}
