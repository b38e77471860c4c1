// The object SettingsSharedRowsKt (SettingsSharedRowsKt.kt) holds the default file class name.
@file:JvmName("SettingsSharedRowsFile")

package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.summary.SummaryModel
import com.cyremex.callvault.transcription.model.DownloadNetwork
import com.cyremex.callvault.ui.common.ContactSelectionDialog
import com.cyremex.callvault.ui.viewmodels.ContactPickerState
import com.cyremex.callvault.ui.viewmodels.ContactPickerType
import com.cyremex.callvault.ui.viewmodels.SettingsActions
import com.mikepenz.aboutlibraries.ui.compose.android.produceLibraries
import com.mikepenz.aboutlibraries.ui.compose.m3.LibrariesContainer

@Composable
fun ExportImportRow(
    onExport: () -> Unit,
    onImport: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.settings_backup_title), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.settings_backup_desc),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights split the row width evenly between the two buttons after the 12dp gap.
            OutlinedButton(onClick = onExport, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.settings_export))
            }
            OutlinedButton(onClick = onImport, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.settings_import))
            }
        }
    }
}

@Composable
fun SummarySettingsRows(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions,
) {
    // Each callback is remembered per actions instance so its identity stays stable across
    // recompositions, which lets SummaryRows skip when nothing else changed.
    val onDownloadSummaryModel = remember(actions) { { model: SummaryModel, network: DownloadNetwork -> actions.downloadSummaryModel(model, network) } }
    val onCancelSummaryModelDownload = remember(actions) { { model: SummaryModel -> actions.cancelSummaryModelDownload(model) } }
    val onDeleteSummaryModel = remember(actions) { { model: SummaryModel -> actions.deleteSummaryModel(model) } }
    val onImportModel = remember(actions) { { model: com.cyremex.callvault.summary.SummaryModel, uri: android.net.Uri -> actions.importModel(model, uri) } }
    val onCancelModelImport = remember(actions) { { model: com.cyremex.callvault.summary.SummaryModel -> actions.cancelModelImport(model) } }
    val onBackUpModel = remember(actions) { { model: com.cyremex.callvault.summary.SummaryModel, uri: android.net.Uri -> actions.backUpModel(model, uri) } }
    val onCancelModelBackup = remember(actions) { { model: com.cyremex.callvault.summary.SummaryModel -> actions.cancelModelBackup(model) } }

    SummaryRows(
        updateTrigger = updateTrigger,
        onDownloadModel = onDownloadSummaryModel,
        onCancelDownload = onCancelSummaryModelDownload,
        onDeleteModel = onDeleteSummaryModel,
        onImportModel = onImportModel,
        onCancelImport = onCancelModelImport,
        onBackUpModel = onBackUpModel,
        onCancelBackup = onCancelModelBackup,
    ) {
        // Read once and cached until updateTrigger changes, so a preference write made elsewhere
        // only shows here after the trigger moves.
        val summaryConfirmRequirements = remember(updateTrigger) {
            preferences.getSummaryConfirmRequirements()
        }
        val summaryConfirmToggleLabel = stringResource(R.string.summary_requirements_toggle_label)
        val summaryConfirmToggleDescription = stringResource(R.string.summary_requirements_toggle_description)
        // Keyed on both captured objects so the lambda never writes to a stale preferences or
        // actions instance.
        val onSummaryConfirmToggleChange = remember(preferences, actions) {
            { enabled: Boolean ->
                preferences.setSummaryConfirmRequirements(enabled)
                // The toggle's checked state comes from the cached read above, not from this
                // write, so the refresh must follow the write for the row to reflect the new
                // value.
                actions.refreshSettings()
            }
        }

        SettingsToggleRow(
            label = summaryConfirmToggleLabel,
            checked = summaryConfirmRequirements,
            onCheckedChange = onSummaryConfirmToggleChange,
            icon = Icons.Filled.Info,
            description = summaryConfirmToggleDescription
        )
    }
}

@Composable
fun LicensesDialog(
    onDismiss: () -> Unit
) {
    // Dropping the platform default width lets the dialog span the whole window; the Surface below
    // then fills it minus 16dp on every side.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.general_licenses),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(16.dp)
                )
                // weight(1f) gives the list only the height left after the title and button, so
                // the dismiss button stays on screen however long the list grows.
                LibrariesContainer(
                    produceLibraries(R.raw.aboutlibraries).value,
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f),
                    showAuthor = true,
                    showDescription = true,
                    showVersion = true,
                    showLicenseBadges = true,
                    showFundingBadges = false
                )
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(8.dp)
                ) {
                    Text(stringResource(R.string.dismiss_action))
                }
            }
        }
    }
}

@Composable
fun SettingsContactPicker(
    state: ContactPickerState?,
    onConfirmContacts: (Set<String>) -> Unit,
    onDismissContacts: () -> Unit
) {
    // A null state means no picker; the dialog stays shown for as long as the caller keeps a
    // non-null state.
    if (state != null) {
        // The title depends on both the call direction and recordOnly, giving four strings; the
        // when has no else, so a new ContactPickerType will not compile until it gets a title
        // here.
        val title = when (state.type) {
            ContactPickerType.INCOMING -> if (state.recordOnly) {
                stringResource(R.string.settings_select_record_only_incoming)
            } else {
                stringResource(R.string.settings_select_contacts_incoming)
            }
            ContactPickerType.OUTGOING -> if (state.recordOnly) {
                stringResource(R.string.settings_select_record_only_outgoing)
            } else {
                stringResource(R.string.settings_select_contacts_outgoing)
            }
        }

        ContactSelectionDialog(
            title = title,
            contacts = state.contacts,
            selectedNumbers = state.selectedNumbers,
            onConfirm = onConfirmContacts,
            onDismiss = onDismissContacts
        )
    }
}
