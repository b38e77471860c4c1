/*
 * Builds the settings screen by wiring Android activity-result launchers and dialogs around
 * ScopedSettingsContent. Each picker or document result goes through the content resolver on
 * Dispatchers.IO, and the outcome is reported with a Toast. The isPreparingReport flag is shared
 * by the share-report and save-report paths: it blocks a second build and shows a progress dialog.
 * An import is read into pendingImportJson and only applied after the user confirms it in a
 * dialog. The view model's updateTrigger re-keys the privileged-mode value, which is provided to
 * descendants through LocalPrivilegedMode.
 */
package com.cyremex.callvault.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyremex.callvault.R
import com.cyremex.callvault.system.PersistentFolderPickerContract
import com.cyremex.callvault.system.shareLogFiles
import com.cyremex.callvault.system.takePersistableFolderPermission
import com.cyremex.callvault.system.diagnostics.ReportBundle
import com.cyremex.callvault.system.storage.FolderOverlap
import com.cyremex.callvault.system.storage.HideRecordings
import com.cyremex.callvault.system.storage.SafHelper
import com.cyremex.callvault.ui.common.DebugReportBuilder
import com.cyremex.callvault.ui.viewmodels.ContactPickerType
import com.cyremex.callvault.ui.viewmodels.ContactPickerViewModel
import com.cyremex.callvault.ui.viewmodels.SettingsViewModel
import com.cyremex.callvault.utils.AppLogger
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most work happens in launcher callbacks and lambdas handed to ScopedSettingsContent. Those
 * lambdas are passed by position, so their order must match that function's parameter list.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier,
    settingsScope: SettingsScope = SettingsScope.ALL,
    onScopeChange: (SettingsScope) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shared guard for both report paths. It is cleared in a finally block so that an early return
    // or an exception never leaves the progress dialog stuck on screen.
    var isPreparingReport by remember { mutableStateOf(false) }

    // Writes the combined report to a user-picked file via SAF.
    val saveReportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/plain"),
    ) { uri ->
        if (uri == null || isPreparingReport) return@rememberLauncherForActivityResult
        // The check just above drops a picked file while another report is still being built, so
        // two builds never run at once.
        scope.launch {
            isPreparingReport = true
            try {
                // A null bug report means there is nothing to save. The early return still passes
                // through the finally block, which resets the flag.
                val (bugReport, systemReport) = DebugReportBuilder.build(context)
                if (bugReport == null) {
                    Toast.makeText(context, R.string.settings_bugreport_share_empty, Toast.LENGTH_LONG).show()
                    return@launch
                }
                // ok is true only when a stream opened and the write finished. Mode "wt" truncates
                // the target, so a shorter report leaves no tail from older content.
                val ok = withContext(Dispatchers.IO) {
                    try {
                        val content = ReportBundle.combine(
                            bugReport.readText(),
                            systemReport?.readText(),
                        )
                        // use returns Unit after the write, which is non-null. A null result here
                        // therefore means only that openOutputStream returned no stream.
                        context.contentResolver.openOutputStream(uri, "wt")?.use {
                            it.write(content.toByteArray(Charsets.UTF_8))
                        } != null
                    } catch (t: Throwable) {
                        // Any Throwable is caught, and only its message is logged; the user sees
                        // the failure toast instead.
                        AppLogger.w("CV:Settings", "Saving the report failed: ${t.message}")
                        false
                    }
                }
                // This runs back on the launch scope's dispatcher after withContext, so the Toast
                // is shown outside the IO thread.
                Toast.makeText(
                    context,
                    if (ok) R.string.settings_bugreport_saved else R.string.settings_bugreport_save_failed,
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                isPreparingReport = false
            }
        }
    }

    // Used as a recomposition key. Each new value re-reads privilegedMode and is forwarded to the
    // content.
    val updateTrigger by viewModel.updateTrigger.collectAsState()

    // Contact-picker sheet state lives in ContactPickerViewModel.
    val pickerModel: ContactPickerViewModel = viewModel()
    // The picker sheet's open, confirm and dismiss actions go to pickerModel. Confirming also
    // refreshes the settings view model.
    val contactPickerState by pickerModel.contactPickerState.collectAsState()

    val recordingFolderLauncher = rememberLauncherForActivityResult(
        contract = PersistentFolderPickerContract(),
    ) { uri ->
        if (uri != null) {
            // Checks run in order: a cloud folder is rejected first, then overlap with the current
            // Drive folder. On either rejection the stored recording folder stays unchanged.
            when {
                SafHelper.isCloudFolder(uri) -> Toast.makeText(
                    context,
                    context.getString(R.string.folder_cloud_rejected),
                    Toast.LENGTH_LONG,
                ).show()
                FolderOverlap.overlaps(uri, viewModel.preferences.getDriveFolderUri()) -> Toast.makeText(
                    context,
                    context.getString(R.string.folder_drive_overlaps_recordings),
                    Toast.LENGTH_LONG,
                ).show()
                else -> {
                    // The permission is taken before the URI is saved, so the stored folder comes
                    // with a grant.
                    takePersistableFolderPermission(context, uri)
                    viewModel.preferences.setRecordingFolderUri(uri)
                    // The newly picked folder has no .nomedia created by us yet.
                    viewModel.preferences.setNomediaCreatedByUs(false)
                    // Runs after the nomedia flag is reset, so hiding is applied to the new folder
                    // with fresh ownership state.
                    HideRecordings.applyAsync(context)
                }
            }
        }
        // Refresh runs on every result, including a cancelled pick (null) and a rejected folder.
        viewModel.refresh()
    }

    val driveFolderLauncher = rememberLauncherForActivityResult(
        contract = PersistentFolderPickerContract(),
    ) { uri ->
        when {
            // Same overlap test as the recording launcher, with the arguments swapped: the stored
            // recording folder comes first and the picked URI second.
            uri != null && FolderOverlap.overlaps(viewModel.preferences.getRecordingFolderUri(), uri) ->
                // A Drive folder overlapping the recording folder is rejected.
                Toast.makeText(
                    context,
                    context.getString(R.string.folder_drive_overlaps_recordings),
                    Toast.LENGTH_LONG,
                ).show()
            uri != null -> {
                takePersistableFolderPermission(context, uri)
                // The Drive folder is stored through the view model, not directly in preferences.
                viewModel.setDriveFolderUri(uri)
            }
        }
        // Refresh runs even when the pick was cancelled or rejected.
        viewModel.refresh()
    }

    // Settings backup: export writes the JSON string to the picked file;
    // import stashes it and asks for confirmation before state is replaced.
    val exportSettingsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Export has no busy flag, so repeated picks can each start a write.
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                try {
                    context.contentResolver.openOutputStream(uri, "wt")?.use {
                        // exportSettingsJson is called on the IO dispatcher, inside the same try,
                        // so its failures also produce the failure toast.
                        it.write(viewModel.exportSettingsJson().toByteArray(Charsets.UTF_8))
                    } != null
                } catch (t: Throwable) {
                    AppLogger.w("CV:Settings", "Settings export failed: ${t.message}")
                    false
                }
            }
            Toast.makeText(
                context,
                if (ok) R.string.settings_export_done else R.string.settings_export_failed,
                Toast.LENGTH_LONG,
            ).show()
        }
    }
    // A non-null value shows the overwrite dialog. Confirm, cancel and outside dismissal all reset
    // it to null. On confirm, importSettings returns a count, and a negative count is shown as a
    // failure.
    var pendingImportJson by remember { mutableStateOf<String?>(null) }
    val importSettingsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val text = withContext(Dispatchers.IO) {
                try {
                    // A missing stream, a read exception and blank text all end the same way, with
                    // the failure toast.
                    context.contentResolver.openInputStream(uri)
                        ?.bufferedReader()?.use { it.readText() }
                } catch (t: Throwable) { null }
            }
            if (text.isNullOrBlank()) {
                Toast.makeText(context, R.string.settings_import_failed, Toast.LENGTH_LONG).show()
            } else {
                // Nothing is applied yet; the text only waits for confirmation.
                pendingImportJson = text
            }
        }
    }

    // Keyed on updateTrigger, so the preference is read again only after the view model bumps the
    // trigger.
    val privilegedMode = remember(updateTrigger) {
        viewModel.preferences.privilegedMode
    }

    // Composables below read the mode from LocalPrivilegedMode instead of receiving it as a
    // parameter.
    CompositionLocalProvider(LocalPrivilegedMode provides privilegedMode) {
        ScopedSettingsContent(
            viewModel.preferences,
            updateTrigger,
            viewModel,
            contactPickerState,
            onBack,
            { recordingFolderLauncher.launch(viewModel.preferences.getRecordingFolderUri()) },
            { driveFolderLauncher.launch(viewModel.preferences.getDriveFolderUri()) },
            { pickerModel.openContactPicker(ContactPickerType.INCOMING) },
            { pickerModel.openContactPicker(ContactPickerType.OUTGOING) },
            { numbers ->
                pickerModel.confirmContactPicker(numbers)
                // Refreshes after the picker stores its numbers, so the screen shows the new
                // lists.
                viewModel.refresh()
            },
            { pickerModel.dismissContactPicker() },
            { if (!isPreparingReport) scope.launch {
                // Set inside the coroutine, after the check in the lambda. Both the check and the
                // set happen on the composition's main thread.
                isPreparingReport = true
                try {
                    val (bugReport, systemReport) = DebugReportBuilder.build(context)
                    if (bugReport != null) {
                        // listOfNotNull drops a missing system report, so the share carries either
                        // one file or two.
                        shareLogFiles(context, listOfNotNull(bugReport, systemReport))
                    } else {
                        Toast.makeText(context, R.string.settings_bugreport_share_empty, Toast.LENGTH_LONG).show()
                    }
                } finally {
                    isPreparingReport = false
                }
            } },
            { if (!isPreparingReport) {
                // The time is split into year, month, day, hour and minute, which ReportBundle
                // turns into a file name.
                val now = LocalDateTime.now()
                val name = ReportBundle.suggestedFileName(
                    now.year, now.monthValue, now.dayOfMonth,
                    now.hour, now.minute,
                )
                // The name is only the suggested title in the system create-document UI; the user
                // may change it.
                saveReportLauncher.launch(name)
            } },
            {
                // LocalDate.toString gives the ISO year-month-day form, so the default file name
                // sorts by date.
                exportSettingsLauncher.launch(
                    "CallVault-settings-${LocalDate.now()}.json",
                )
            },
            { importSettingsLauncher.launch(arrayOf("application/json", "text/*")) },
            settingsScope,
            onScopeChange,
            modifier,
        )
    }

    // Busy indicator while a report is being prepared.
    if (isPreparingReport) {
        // onDismissRequest does nothing, so back and outside taps cannot close the dialog. It
        // disappears only when isPreparingReport resets.
        AlertDialog(
            onDismissRequest = { /* not dismissable while working */ },
            confirmButton = {},
            text = { CircularProgressIndicator() },
        )
    }

    // Overwrite confirmation for an import.
    pendingImportJson?.let { json ->
        AlertDialog(
            onDismissRequest = { pendingImportJson = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingImportJson = null
                    val imported = viewModel.importSettings(json)
                    Toast.makeText(
                        context,
                        if (imported >= 0) context.getString(R.string.settings_import_done, imported)
                        else context.getString(R.string.settings_import_failed),
                        Toast.LENGTH_LONG,
                    ).show()
                }) { Text(stringResource(R.string.settings_import_confirm_button)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingImportJson = null }) {
                    // Cancel discards the read text without changing any settings.
                    Text(stringResource(R.string.dial_cancel))
                }
            },
            title = { Text(stringResource(R.string.settings_import_confirm_title)) },
            text = { Text(stringResource(R.string.settings_import_confirm_body)) },
        )
    }
}

/**
 * The preview renders only placeholder text and does not call SettingsScreen.
 */
@Preview
@Composable
private fun SettingsScreenPreview() {
    MaterialTheme {
        Text(
            "Settings preview",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
