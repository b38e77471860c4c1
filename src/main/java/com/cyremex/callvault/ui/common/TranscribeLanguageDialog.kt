/*
 * Asks which language to transcribe the item named by title in. The chosen key lives in local
 * state seeded from setting through TranscriptionLabels.preselectedLanguageKey.
 * TranscriptionLanguagePicker changes it, and it goes to onConfirm only on the confirm button.
 * Cancel, back or an outside tap call onDismiss with no key.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R

@Composable
fun TranscribeLanguageDialog(
    title: String,
    setting: String?,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Keyed on setting, so a new setting drops any pending pick and reseeds from its preselected
    // key. Without the key, the old choice would survive a changed setting.
    val selection = remember(setting) {
        mutableStateOf(TranscriptionLabels.preselectedLanguageKey(setting))
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        // Its own width: at the platform's dialog width the window was measured anew on every frame.
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
        icon = {
            Icon(
                Icons.Rounded.Subtitles,
                contentDescription = null,
            )
        },
        title = { Text(stringResource(R.string.transcribe_language_title)) },
        iconContentColor = MaterialTheme.colorScheme.primary,
        text = {
            Column {
                // The item's title is formatted into the message resource so the user sees which
                // recording the choice applies to.
                Text(
                    stringResource(R.string.transcribe_language_message, title),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // The picker is controlled: it shows selection.value and writes back through
                // onSelect.
                TranscriptionLanguagePicker(
                    label = stringResource(R.string.transcription_language_label),
                    selectedKey = selection.value,
                    onSelect = { selection.value = it },
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(selection.value) }) {
                Text(stringResource(R.string.transcribe_language_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
    )
}
