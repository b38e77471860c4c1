/*
 * Builds the settings rows that move a downloadable model into and out of the app through the
 * system document picker. For import, the callback from rememberModelImportPicker is handed to
 * ModelImportRow, optionally routed through beforePick, and the picked uri goes back to the
 * caller, while ModelImportingRow shows progress. Failure reason codes are mapped to a string
 * resource plus arguments, then resolved to display text inside composition. ModelBackupRow owns
 * its own create-document launcher and shows either a progress row or the picker row, depending on
 * that model's backup state. Every picker launch goes through one wrapper, so a missing picker app
 * is logged instead of crashing.
 */
package com.cyremex.callvault.ui.screens

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Save
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R
import com.cyremex.callvault.transcription.model.DownloadableModel
import com.cyremex.callvault.transcription.model.ModelTransfer
import com.cyremex.callvault.transcription.model.TranscriptionModel
import com.cyremex.callvault.ui.common.ModelBackupState
import com.cyremex.callvault.ui.common.TranscriptionLabels
import com.cyremex.callvault.ui.common.rememberModelBackupState
import com.cyremex.callvault.utils.AppLogger

// Rows to import a downloadable model from a file and to back one up to a file.

private const val TAG = "CV:ModelTransferRows"

/** The picker is not filtered: a model file can be of any type. */
private val ANY_FILE = arrayOf("*/*")

/**
 * Only ActivityNotFoundException is caught, so any other exception from launch still propagates;
 * what only labels the log message.
 */
private fun launchSafely(
    what: String,
    launch: () -> Unit,
) {
    try {
        launch()
    } catch (e: ActivityNotFoundException) {
        // A device with no document picker at all.
        AppLogger.e(TAG, "No document picker for the model $what", e)
    }
}

/** The string behind an import failure reason. */
fun importFailureRes(reason: String?): Int =
    when (reason) {
        "insufficient-storage" -> R.string.model_import_failed_space
        "other-model" -> R.string.model_import_failed_other_model
        "wrong-file" -> R.string.model_import_failed_wrong_file
        else -> R.string.model_import_failed_unreadable
    }

/**
 * Turn a failure reason into the string to show and what it formats with.
 * [otherModelId] names the model the file was for.
 */
internal fun importFailureMessage(
    reason: String?,
    model: DownloadableModel,
    otherModelId: String? = null,
): ImportFailureMessage =
    when (val res = importFailureRes(reason)) {
        // Wrong-file is formatted with the file name expected for the model being imported, so the
        // user sees which file to pick.
        R.string.model_import_failed_wrong_file -> ImportFailureMessage(res, listOf(FailureArg.Text(model.fileName)))
        // Other-model is formatted with a label for the model the chosen file actually belongs to,
        // worked out from otherModelId; every other reason has no arguments.
        R.string.model_import_failed_other_model ->
            ImportFailureMessage(res, listOf(otherModelLabel(otherModelId)))
        else -> ImportFailureMessage(res, emptyList())
    }

/**
 * Name the model a file was for: a transcription model by its title, any other model
 * of the catalogue by its file name, and one outside the catalogue by its id.
 */
private fun otherModelLabel(id: String?): FailureArg {
    // Looks the id up in the whole transfer catalogue, not just among transcription models, so the
    // label can name any known model.
    val model = ModelTransfer.catalogue().firstOrNull { it.id == id }
    return when (model) {
        is TranscriptionModel -> FailureArg.Res(TranscriptionLabels.titleOf(model))
        // An id that is not in the catalogue is shown exactly as given.
        null -> FailureArg.Text(id ?: "")
        else -> FailureArg.Text(model.fileName)
    }
}

/** The failure reason as the string to show, formatted with whatever it names. */
@Composable
fun importFailureText(
    reason: String?,
    model: DownloadableModel,
    otherModelId: String? = null,
): String {
    // Must run inside composition, because resource arguments can only be resolved through
    // stringResource here.
    val message = importFailureMessage(reason, model, otherModelId)
    // Resource arguments are resolved to text before the string is formatted.
    val args = message.args.map { arg ->
        when (arg) {
            is FailureArg.Text -> arg.text
            is FailureArg.Res -> stringResource(arg.res)
        }
    }
    // The resolved arguments are spread as varargs in list order, so their order must match the
    // placeholders in each format string.
    return stringResource(message.res, *args.toTypedArray())
}

/**
 * Import a model file from anywhere on the device, as a callback rather than a row.
 * The row below is the common case.
 */
@Composable
fun rememberModelImportPicker(onPicked: (Uri) -> Unit): () -> Unit {
    // Registered with the activity result registry during composition, so it has to be remembered
    // here rather than created inside a click handler.
    val picker =
        rememberLauncherForActivityResult(
            // The system document picker; a cancelled pick gives no uri and is ignored.
            contract = ActivityResultContracts.OpenDocument(),
            onResult = { uri -> uri?.let(onPicked) },
        )
    // Keyed on the launcher, so callers get the same lambda across recompositions and a new one
    // only when the launcher changes.
    return remember(picker) {
        { launchSafely("import") { picker.launch(ANY_FILE) } }
    }
}

/**
 * Import a model file from anywhere on the device.
 */
@Composable
fun ModelImportRow(
    model: DownloadableModel,
    launchPicker: () -> Unit,
    /**
     * Runs before the picker opens and hands it in, rather than the row opening it.
     */
    beforePick: ((onPick: () -> Unit) -> Unit)? = null,
    /** Shown in place of the subtitle when set. */
    failureText: String? = null,
) {
    WithRowInfo {
        // With beforePick set, the row passes it the launcher and lets it decide whether and when
        // to open the picker; otherwise the picker opens directly. The size uses integer division,
        // so 75,500,000 bytes shows as 75.
        NavigationRow(
            icon = Icons.Filled.FileOpen,
            title = stringResource(R.string.model_import),
            subtitle = failureText ?: stringResource(R.string.model_import_subtitle),
            info =
                stringResource(
                    R.string.model_import_info,
                    model.fileName,
                    model.sizeBytes / BYTES_PER_MB,
                ),
            onClick = { beforePick?.invoke(launchPicker) ?: launchPicker() },
        )
    }
}

/** Progress of a running import, shown as a download row. */
@Composable
fun ModelImportingRow(
    percent: Int?,
    onCancel: () -> Unit,
) {
    // A null percent shows the waiting text while the bar still gets null; once known, the number
    // formats the importing text.
    ModelDownloadingRow(
        label =
            if (percent == null) {
                stringResource(R.string.model_import_waiting)
            } else {
                stringResource(R.string.model_importing, percent)
            },
        percent = percent,
        onCancel = onCancel,
        cancelLabel = stringResource(R.string.general_cancel),
    )
}

/**
 * Back up one model to a file the user picks.
 */
@Composable
fun ModelBackupRow(
    model: DownloadableModel,
    onPicked: (Uri) -> Unit,
    onCancel: () -> Unit,
) {
    // Reads the current backup state for this model, so the row recomposes whenever that state
    // changes.
    val state = rememberModelBackupState(model).value
    // A generic type; the suggested name is the model's file name.
    val picker =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            uri?.let { onPicked(it) }
        }
    // Keyed on the model as well, so the suggested file name follows the model when the row is
    // reused.
    val launchPicker = remember(picker, model) {
        { launchSafely("backup") { picker.launch(model.fileName) } }
    }
    // While a backup is running, the picker row is replaced by a progress row with cancel, so a
    // second backup cannot be started from here.
    if (state is ModelBackupState.Running) {
        ModelDownloadingRow(
            label =
                if (state.percent == null) {
                    stringResource(R.string.model_backup_waiting)
                } else {
                    // percent is non-null on this branch; requireNotNull gives it the non-null
                    // type that the format argument needs.
                    stringResource(R.string.model_backing_up, requireNotNull(state.percent))
                },
            percent = state.percent,
            onCancel = onCancel,
            cancelLabel = stringResource(R.string.general_cancel),
        )
    } else {
        WithRowInfo {
            // Opens a file picker.
            NavigationRow(
                icon = Icons.Filled.Save,
                title = stringResource(R.string.model_backup),
                subtitle =
                    stringResource(
                        when (state) {
                            // Done and Failed replace the subtitle until the state moves on; any
                            // other non-running state shows the normal subtitle.
                            ModelBackupState.Done -> R.string.model_backup_done
                            is ModelBackupState.Failed -> R.string.model_backup_failed
                            else -> R.string.model_backup_subtitle
                        },
                    ),
                info = stringResource(R.string.model_backup_info),
                onClick = launchPicker,
            )
        }
    }
}

/** Shows the descriptions of the rows in [content] as info. */
@Composable
private fun WithRowInfo(content: @Composable () -> Unit) {
    // The flag is provided only to content, so rows outside this wrapper keep their default
    // description display.
    CompositionLocalProvider(LocalSettingsDescriptionsAsInfo provides true) { content() }
}
