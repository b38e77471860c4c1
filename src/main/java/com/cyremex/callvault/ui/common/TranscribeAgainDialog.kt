/*
 * Shows a dialog for running transcription again and collects three choices in remembered Compose
 * state: a language key, a transcription service and a flag about deleting the summary. Each
 * choice starts from a default taken from the parameters and resets when the parameter it is keyed
 * on changes. Confirming passes the three current values to onConfirm, while Cancel and outside
 * dismissal call only onDismiss. The service chips and the summary checkbox are drawn only when
 * there is a real choice to make, and serviceName turns each service into its chip label.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Summarize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.transcription.cloud.TranscriptionService

/**
 * Prompt for "Transcribe again": pick the spoken language, which service to run on, and
 * (when [hasSummary]) whether to delete the existing summary. Returns the language key,
 * chosen service, and delete flag via [onConfirm].
 *
 * [title] names the single item being transcribed; when it is null the message uses [count]
 * instead. The first entry of [services] is preselected in the "Run on" row.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TranscribeAgainDialog(
    title: String?,
    count: Int,
    languageSetting: String?,
    services: List<TranscriptionService>,
    estimateMsFor: (TranscriptionService) -> Long?,
    hasSummary: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (language: String, service: TranscriptionService, deleteSummary: Boolean) -> Unit,
) {
    // Keyed on languageSetting, so a new setting discards the user's pick and starts again from
    // the preselected key instead of keeping a stale choice.
    var pickedLanguage by remember(languageSetting) {
        mutableStateOf(TranscriptionLabels.preselectedLanguageKey(languageSetting))
    }
    // services must not be empty, because first() throws NoSuchElementException on an empty list;
    // a new list resets the pick to its first entry.
    var pickedService by remember(services) { mutableStateOf(services.first()) }
    // Starts checked whenever a summary exists; when hasSummary is false the box is never shown
    // and false is what onConfirm receives.
    var deleteAudio by remember(hasSummary) { mutableStateOf(hasSummary) }

    AlertDialog(
        onDismissRequest = onDismiss,
        // Its own width: at the platform's dialog width the window was measured anew on every frame.
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
        icon = { Icon(Icons.Filled.Summarize, contentDescription = null) },
        title = { Text(stringResource(R.string.transcribe_again_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // A non-null title selects the single-item message and count is ignored; with a
                // null title, for example a count of 3, the plural message is formatted with 3.
                Text(
                    text = if (title != null) stringResource(R.string.transcribe_again_message_one, title)
                    else stringResource(R.string.transcribe_again_message_many, count),
                    modifier = Modifier.padding(bottom = 12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                TranscriptionLanguagePicker(
                    label = stringResource(R.string.transcription_language_label),
                    selectedKey = pickedLanguage,
                    onSelect = { pickedLanguage = it },
                )
                // With exactly one service no row is drawn, and pickedService stays that sole
                // entry from the first() default.
                if (services.size > 1) {
                    Text(
                        text = stringResource(R.string.transcribe_again_run_on),
                        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A chip shows as selected when its service equals pickedService; tapping
                        // the selected chip sets the same value again, so one service is always
                        // picked.
                        services.forEach { service ->
                            FilterChip(
                                selected = service == pickedService,
                                onClick = { pickedService = service },
                                label = { Text(serviceName(service)) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                                    selectedLabelColor = MaterialTheme.colorScheme.primary,
                                ),
                            )
                        }
                    }
                }
                // Called again on every recomposition for the current pick, so switching chips
                // updates the estimate; a null result hides the line for that service.
                estimateMsFor(pickedService)?.let { ms ->
                    Text(
                        text = stringResource(R.string.transcribe_again_estimate, formatEstimate(ms)),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (hasSummary) {
                    // The whole row is made toggleable with a checkbox role, so tapping the label
                    // also flips the flag and accessibility services see one checkbox.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .toggleable(
                                value = deleteAudio,
                                onValueChange = { deleteAudio = it },
                                role = Role.Checkbox,
                            ),
                    ) {
                        // A null onCheckedChange leaves all clicks to the row's toggleable; a
                        // handler here as well would give a second clickable target.
                        Checkbox(checked = deleteAudio, onCheckedChange = null)
                        Text(
                            text = stringResource(R.string.transcribe_again_delete_summary),
                            modifier = Modifier.padding(start = 8.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(pickedLanguage, pickedService, deleteAudio) }) {
                Text(stringResource(R.string.transcribe_again))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
        },
        iconContentColor = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Two fixed services get their own string resources; any other uses its preset's display name and
 * falls back to its raw key when it has no preset.
 */
@Composable
private fun serviceName(service: TranscriptionService): String = when (service) {
    TranscriptionService.ON_DEVICE -> stringResource(R.string.transcription_where_on_device)
    TranscriptionService.CUSTOM -> stringResource(R.string.transcription_where_custom)
    else -> service.preset?.displayName ?: service.key
}
