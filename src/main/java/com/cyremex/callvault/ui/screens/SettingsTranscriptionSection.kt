// The object SettingsTranscriptionSectionKt (SettingsTranscriptionSectionKt.kt) holds the default file class name.
@file:JvmName("SettingsTranscriptionSectionFile")

package com.cyremex.callvault.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.TranscriptionMode
import com.cyremex.callvault.transcription.TranscriptionLanguageChoice
import com.cyremex.callvault.transcription.model.ModelRepository
import com.cyremex.callvault.transcription.model.TranscriptionModel
import com.cyremex.callvault.transcription.model.TranscriptionModelOffer
import com.cyremex.callvault.ui.common.M3DropdownField
import com.cyremex.callvault.ui.common.OptionItem
import com.cyremex.callvault.ui.common.TranscriptionLabels
import com.cyremex.callvault.ui.common.TranscriptionLanguagePicker
import com.cyremex.callvault.ui.common.TranscriptionTimeDialog
import com.cyremex.callvault.ui.common.formatRunTime
import com.cyremex.callvault.ui.viewmodels.SettingsActions

/**
 * Decimal megabyte (10^6 bytes), not 2^20, so 75_000_000 bytes divided by this gives 75.
 */
const val BYTES_PER_MB = 1_000_000L

/**
 * Builds the scheduling controls, and which ones appear depends on the stored mode. MANUAL shows
 * only the mode dropdown. AFTER_EACH_CALL adds the charging toggle. AUTOMATIC adds the run-time
 * row, the batch-limit dropdown and the charging toggle.
 */
@Composable
fun TranscriptionScheduleRows(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions
) {
    // Each preference is re-read only when updateTrigger changes, so after an action writes a
    // value the caller must bump the trigger or these rows keep showing the old value.
    val mode = remember(updateTrigger) { preferences.transcriptionMode }
    val hour = remember(updateTrigger) { preferences.transcriptionHour }
    val minute = remember(updateTrigger) { preferences.transcriptionMinute }
    val requiresCharging = remember(updateTrigger) {
        preferences.transcriptionRequiresCharging
    }
    val batchLimit = remember(updateTrigger) { preferences.transcriptionBatchLimit }

    // Not keyed on updateTrigger, so whether the time dialog is open survives the re-reads that
    // follow a preference write.
    val showTimePicker = remember { mutableStateOf(false) }
    TranscriptionModeField(mode) { actions.setTranscriptionMode(it) }

    if (mode == TranscriptionMode.AUTOMATIC) {
        NavigationRow(
            icon = Icons.Filled.Schedule,
            title = stringResource(R.string.transcription_time_label),
            details = formatRunTime(hour, minute),
            onClick = { showTimePicker.value = true }
        )

        if (showTimePicker.value) {
            // Confirming writes hour and minute as two separate actions and then closes the
            // dialog; dismissing writes nothing.
            TranscriptionTimeDialog(
                hour = hour,
                minute = minute,
                onDismiss = { showTimePicker.value = false },
                onConfirm = { h, m ->
                    actions.setTranscriptionHour(h)
                    actions.setTranscriptionMinute(m)
                    showTimePicker.value = false
                }
            )
        }

        // Keys are the string form of each limit, and 0 is labelled as no limit instead of the
        // digit.
        val batchOptions = TranscriptionLabels.BATCH_LIMIT_OPTIONS.map {
            OptionItem(
                key = it.toString(),
                label = if (it == 0) stringResource(R.string.transcription_batch_no_limit)
                else it.toString()
            )
        }
        DropdownRow {
            // If the stored limit is not among the options (for example 7), the first option is
            // shown as selected. On selection the key is parsed back to an Int, with 25 used if
            // parsing fails.
            M3DropdownField(
                label = stringResource(R.string.transcription_batch_label),
                selected = batchOptions.firstOrNull { it.key == batchLimit.toString() }
                    ?: batchOptions.first(),
                options = batchOptions,
                onSelect = { actions.setTranscriptionBatchLimit(it.key.toIntOrNull() ?: 25) }
            )
        }
    }

    // Shown for both AUTOMATIC and AFTER_EACH_CALL, since only MANUAL runs never start on their
    // own.
    if (mode != TranscriptionMode.MANUAL) {
        SettingsToggleRow(
            icon = Icons.Filled.BatteryChargingFull,
            title = stringResource(R.string.transcription_charging_title),
            checked = requiresCharging,
            onCheckedChange = { actions.setTranscriptionRequiresCharging(it) },
            subtitle = stringResource(R.string.transcription_charging_subtitle)
        )
    }
}

/**
 * Shows the model dropdown, limited to the models offered for the current language and selected
 * model id.
 */
@Composable
fun TranscriptionModelChoiceRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions
) {
    val modelId = remember(updateTrigger) { preferences.transcriptionModelId }
    val language = remember(updateTrigger) { preferences.transcriptionLanguage }
    // The offered list is recomputed only when the language or the model id changes.
    val offered = rememberOfferedTranscriptionModels(language, modelId)

    TranscriptionModelField(modelId, offered) { actions.setTranscriptionModelId(it) }
}

@Composable
fun TranscriptionLanguageRows(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions
) {
    val language = remember(updateTrigger) { preferences.transcriptionLanguage }
    val askLanguage = remember(updateTrigger) { preferences.transcriptionAskLanguage }
    // The summary language is cleared directly on preferences before the new transcription
    // language is passed to the action.
    TranscriptionLanguageField(language) { newLanguage ->
        // Changing the transcription language resets the summary language.
        preferences.summaryLanguage = null
        actions.setTranscriptionLanguage(newLanguage)
    }

    SettingsToggleRow(
        icon = Icons.Filled.Translate,
        title = stringResource(R.string.transcription_ask_language_title),
        checked = askLanguage,
        onCheckedChange = { actions.setTranscriptionAskLanguage(it) },
        subtitle = stringResource(R.string.transcription_ask_language_subtitle)
    )
}

@Composable
fun TranscriptionConfirmRow(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions
) {
    val confirmBeforeRun = remember(updateTrigger) {
        preferences.transcriptionConfirmBeforeRun
    }

    SettingsToggleRow(
        icon = Icons.Filled.Schedule,
        title = stringResource(R.string.transcription_confirm_title),
        checked = confirmBeforeRun,
        onCheckedChange = { actions.setTranscriptionConfirmBeforeRun(it) },
        subtitle = stringResource(R.string.transcription_confirm_subtitle)
    )
}

/**
 * Shows download, import and backup controls for the selected model only.
 */
@Composable
fun TranscriptionModelDownloadRows(
    preferences: AppPreferences,
    updateTrigger: Int,
    actions: SettingsActions
) {
    val modelId = remember(updateTrigger) { preferences.transcriptionModelId }
    // An unknown or removed model id falls back to the default model, so these rows always have a
    // model to act on.
    val activeModel = TranscriptionModel.fromId(modelId) ?: TranscriptionModel.DEFAULT
    // Each callback just forwards its arguments to the matching action and keeps no state of its
    // own.
    TranscriptionModelRows(
        model = activeModel,
        updateTrigger = updateTrigger,
        onDownload = { model, wifi -> actions.downloadTranscriptionModel(model, wifi) },
        onCancel = { actions.cancelTranscriptionModelDownload(it) },
        onDelete = { actions.deleteTranscriptionModel(it) },
        onImport = { model, uri -> actions.importModel(model, uri) },
        onCancelImport = { actions.cancelModelImport(it) },
        onBackup = { model, uri -> actions.backUpModel(model, uri) },
        onCancelBackup = { actions.cancelModelBackup(it) }
    )
}

/**
 * Shows the explanatory paragraph for the stored mode, re-read when updateTrigger changes.
 */
@Composable
fun TranscriptionModeNote(preferences: AppPreferences, updateTrigger: Int) {
    val mode = remember(updateTrigger) { preferences.transcriptionMode }
    val modeNote = stringResource(transcriptionModeNoteRes(mode))
    ExplanationParagraph(modeNote)
}

/**
 * Used as an expression, this when must cover every TranscriptionMode, so adding a mode fails to
 * compile until it has a note string.
 */
fun transcriptionModeNoteRes(mode: TranscriptionMode): Int =
    when (mode) {
        TranscriptionMode.MANUAL -> R.string.transcription_note_manual
        TranscriptionMode.AFTER_EACH_CALL -> R.string.transcription_note_after_each_call
        TranscriptionMode.AUTOMATIC -> R.string.transcription_note_automatic
    }

/**
 * Returns the models to offer, given the language, the selected id and the set of installed model
 * ids.
 */
@Composable
fun rememberOfferedTranscriptionModels(
    language: String?,
    modelId: String
): List<TranscriptionModel> {
    val context = LocalContext.current
    // The installed ids are read inside remember, so a model installed later shows up only after
    // the language or the model id changes.
    return remember(language, modelId) {
        val installed = ModelRepository.installedModels(context).map { it.id }.toSet()
        TranscriptionModelOffer.offered(language, modelId, installed)
    }
}

@Composable
fun TranscriptionModelField(
    modelId: String,
    offered: List<TranscriptionModel>,
    onModelChange: (String) -> Unit
) {
    // Each option is keyed by model id, which is what onModelChange receives.
    val options = offered.map {
        OptionItem(it.id, stringResource(TranscriptionLabels.titleOf(it)))
    }
    DropdownRow {
        // If modelId is not offered, the default model's option is shown instead. first throws
        // when that option is also missing, so the offered list must then contain the default.
        M3DropdownField(
            label = stringResource(R.string.transcription_model_label),
            selected = options.firstOrNull { it.key == modelId }
                ?: options.first { it.key == TranscriptionModel.DEFAULT.id },
            options = options,
            onSelect = { onModelChange(it.key) }
        )
    }
}

@Composable
fun TranscriptionModeField(
    mode: TranscriptionMode,
    onModeChange: (TranscriptionMode) -> Unit
) {
    // Options follow the enum's declaration order and are keyed by each mode's key.
    val options = TranscriptionMode.entries.map {
            OptionItem(it.key, stringResource(TranscriptionLabels.titleOf(it)))
        }
    // Switching to a different non-manual mode asks for confirmation first.
    val pendingMode = remember { mutableStateOf<TranscriptionMode?>(null) }

    DropdownRow {
        M3DropdownField(
            label = stringResource(R.string.transcription_mode_label),
            selected = options.firstOrNull { it.key == mode.key } ?: options.first(),
            options = options,
            onSelect = { option ->
                val target = TranscriptionMode.fromKey(option.key)
                if (target != TranscriptionMode.MANUAL && target != mode) {
                    // Example: the mode is MANUAL and AUTOMATIC is picked, so it is held here and
                    // the dialog asks first. Picking MANUAL, or the mode already active, is
                    // applied at once without a dialog.
                    pendingMode.value = target
                } else {
                    onModeChange(target)
                }
            }
        )
    }

    // Copied into a local val so the confirm lambda captures a non-null mode.
    val target = pendingMode.value
    if (target != null) {
        // Dismissing or cancelling only clears the pending mode and never calls onModeChange, so
        // the dropdown keeps showing the current mode.
        AlertDialog(
            onDismissRequest = { pendingMode.value = null },
            icon = { Icon(Icons.Filled.TaskAlt, contentDescription = null) },
            title = { Text(stringResource(R.string.transcription_mode_confirm_title)) },
            text = { Text(stringResource(R.string.transcription_mode_confirm_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        onModeChange(target)
                        pendingMode.value = null
                    }
                ) { Text(stringResource(R.string.transcription_mode_confirm_action)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingMode.value = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            }
        )
    }
}

/**
 * Shows the language picker, mapping the picker's key to a nullable language where null means
 * automatic detection.
 */
@Composable
fun TranscriptionLanguageField(
    language: String?,
    onLanguageChange: (String?) -> Unit
) {
    DropdownRow {
        // The picker's "auto" key is turned into null before the callback; any other key is passed
        // through as it is.
        TranscriptionLanguagePicker(
            label = stringResource(R.string.transcription_language_label),
            selectedKey = TranscriptionLanguageChoice.encode(language),
            onSelect = { key -> onLanguageChange(if (key == "auto") null else key) }
        )
        // The auto-detection hint appears only while no language is stored.
        if (language == null) {
            HintText(stringResource(R.string.transcription_language_auto_hint))
        }
    }
}
