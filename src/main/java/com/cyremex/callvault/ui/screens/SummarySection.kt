/*
 * Builds the settings rows for the summary model, choosing which rows to show from the model's
 * download state, and provides helpers that format its requirements text. The rows hand every user
 * action back to the host through the passed lambdas. Local state only records which dialog is
 * open and what should run after it closes. A download goes through the requirements warning first
 * and then the mobile-data prompt. Opening the import picker goes through the same warning. The
 * warning is skipped once the stored preference is turned off.
 */
package com.cyremex.callvault.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.summary.SummaryModel
import com.cyremex.callvault.transcription.model.DownloadNetwork
import com.cyremex.callvault.ui.common.ConfirmDialog
import com.cyremex.callvault.ui.common.ModelDownloadState
import com.cyremex.callvault.ui.common.SummaryRequirementsDialog
import com.cyremex.callvault.ui.common.rememberMobileDataDownloadPrompt
import com.cyremex.callvault.ui.common.rememberModelDownloadState

/**
 * Download / resume / discard / import / status rows for the summary model.
 */
@Composable
fun SummaryRows(
    updateTrigger: Int,
    onDownload: (SummaryModel, DownloadNetwork) -> Unit,
    onCancel: (SummaryModel) -> Unit,
    onDelete: (SummaryModel) -> Unit,
    onImport: (SummaryModel, Uri) -> Unit,
    onCancelImport: (SummaryModel) -> Unit,
    onBackup: ((SummaryModel, Uri) -> Unit)? = null,
    onCancelBackup: (SummaryModel) -> Unit = {},
    extraRows: @Composable ColumnScope.() -> Unit = {},
) {
    val context = LocalContext.current
    val model = SummaryModel.DEFAULT
    val modelState = rememberModelDownloadState(model, updateTrigger)
    val preferences = remember(context) { AppPreferences(context) }
    // The preference is read once per updateTrigger value, not on each recomposition, so a change
    // made elsewhere shows up here only after the host bumps updateTrigger.
    val confirmRequirements = remember(updateTrigger) { preferences.summaryConfirmRequirements }
    // Whether the requirements warning is showing, and the action (a download, or a file pick)
    // to run once it is acknowledged.
    var showRequirements by remember { mutableStateOf(false) }
    // Null means nothing is waiting. It holds the deferred action while the warning dialog is
    // open.
    var requirementsAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The byte count whose discard/delete confirmation dialog is showing, or null.
    var pendingDiscardBytes by remember { mutableStateOf<Long?>(null) }
    // Runs [action] once the requirements warning is acknowledged (immediately if the user opted out).
    val deferToWarning: (() -> Unit) -> Unit = { action ->
        if (confirmRequirements) {
            // The action is stored before the dialog is shown so that acknowledging it always
            // finds something to run.
            requirementsAction = action
            showRequirements = true
        } else action()
    }
    // Downloading warns about the requirements first, then confirms the data use on mobile.
    val confirmDownload = rememberMobileDataDownloadPrompt()
    // Decimal gigabytes, so a sizeBytes of 2_500_000_000 gives 2.5f for the string arguments.
    val modelSize = model.sizeBytes.toGigabytes()
    val downloadPrompt = stringResource(R.string.summary_model_download_subtitle, modelSize)
    // This chains three steps: the requirements warning, then the mobile-data confirmation with
    // the download subtitle, then onDownload with the network the user chose.
    val startDownload = {
        deferToWarning {
            confirmDownload(downloadPrompt) { network -> onDownload(model, network) }
        }
    }
    // The dialog is hidden and the opt-out saved before the action runs. The action is then
    // cleared so a later acknowledgement cannot repeat it.
    val requirementsAcknowledged: (Boolean) -> Unit = { dontShowAgain ->
        showRequirements = false
        if (dontShowAgain) preferences.summaryConfirmRequirements = false
        requirementsAction?.invoke()
        requirementsAction = null
    }
    if (showRequirements) {
        SummaryRequirementsDialog(
            model,
            {
                showRequirements = false
                requirementsAction = null
            },
            requirementsAcknowledged,
        )
    }
    // The picked Uri goes straight to the host's onImport for the fixed default model.
    val pickImport = rememberModelImportPicker { uri ->
        onImport(model, uri)
    }
    // The file-based import row; the requirements warning comes before the picker opens.
    val importRow: @Composable (String?) -> Unit = { failure ->
        ModelImportRow(
            model,
            pickImport,
            { launch -> deferToWarning(launch) },
            failure,
        )
    }
    val downloadRow = @Composable {
        NavigationRow(
            icon = Icons.Filled.Download,
            title = stringResource(R.string.summary_model_download),
            subtitle = stringResource(R.string.summary_model_download_subtitle, modelSize),
            onClick = startDownload,
        )
    }
    // One dialog serves both delete and discard. Installed is decided by the byte count alone: the
    // Installed row passes model.sizeBytes, which gives delete wording. A paused download of
    // 1_200_000_000 bytes against a 2_500_000_000-byte model gives discard wording. Either way,
    // confirming calls onDelete.
    pendingDiscardBytes?.let { bytes ->
        val installed = bytes >= model.sizeBytes
        val title = stringResource(
            if (installed) R.string.summary_delete_confirm_title
            else R.string.summary_discard_confirm_title,
        )
        val message = stringResource(
            if (installed) R.string.summary_delete_confirm_body
            else R.string.summary_discard_confirm_body,
            bytes.toGigabytes(),
        )
        val confirmLabel = stringResource(
            if (installed) R.string.summary_delete_confirm_confirm
            else R.string.summary_discard_confirm_confirm,
        )
        ConfirmDialog(
            title = title,
            message = message,
            confirmLabel = confirmLabel,
            onDismiss = { pendingDiscardBytes = null },
            onConfirm = {
                pendingDiscardBytes = null
                onDelete(model)
            },
        )
    }
    // This emits two rows, resume and discard, both showing the same decimal-gigabyte size.
    // Discard stores the exact byte count so the dialog can compare it with the model size.
    val resumeRow = @Composable { downloadedBytes: Long ->
        val size = downloadedBytes.toGigabytes()
        NavigationRow(
            icon = Icons.Filled.Download,
            title = stringResource(R.string.summary_model_resume),
            subtitle = stringResource(
                R.string.summary_model_resume_subtitle,
                size,
                modelSize,
            ),
            onClick = startDownload,
        )
        NavigationRow(
            icon = Icons.Filled.Delete,
            title = stringResource(R.string.summary_model_discard),
            subtitle = stringResource(R.string.summary_model_discard_subtitle, size),
            onClick = { pendingDiscardBytes = downloadedBytes },
        )
    }
    Column {
        // The requirements paragraph comes first in every state.
        ExplanationParagraph(text = summaryRequirementsText(model))
        when (val state = modelState.value) {
            // Installed: the row offers deletion, and a backup row when the host supports it.
            ModelDownloadState.Installed -> {
                NavigationRow(
                    icon = Icons.Filled.Delete,
                    title = stringResource(R.string.summary_model_delete),
                    subtitle = stringResource(R.string.summary_model_installed),
                    onClick = { pendingDiscardBytes = model.sizeBytes },
                )
                // The backup row appears only when the host supplies onBackup.
                onBackup?.let { backup ->
                    ModelBackupRow(
                        model = model,
                        onPicked = { uri -> backup(model, uri) },
                        onCancel = { onCancelBackup(model) },
                    )
                }
            }

            // With nothing on disk, both ways of getting the model are offered.
            ModelDownloadState.Absent -> {
                downloadRow()
                importRow(null)
            }

            // Partially downloaded bytes: resume or discard them.
            is ModelDownloadState.Paused -> {
                resumeRow(state.downloadedBytes)
                importRow(null)
            }

            // Waiting passes no percent, while Downloading passes its current percent.
            ModelDownloadState.Waiting ->
                ModelDownloadingRow(
                    label = stringResource(R.string.summary_model_waiting),
                    percent = null,
                    onCancel = { onCancel(model) },
                )

            is ModelDownloadState.Downloading ->
                ModelDownloadingRow(
                    label = stringResource(R.string.summary_model_downloading, state.percent),
                    percent = state.percent,
                    onCancel = { onCancel(model) },
                )

            is ModelDownloadState.Importing ->
                ModelImportingRow(
                    percent = state.percent,
                    onCancel = { onCancelImport(model) },
                )

            // A failed import offers a resume when partial bytes are left; otherwise the plain
            // download offer returns.
            is ModelDownloadState.ImportFailed -> {
                // Only a positive partialBytes leads to the resume and discard rows. Zero leaves
                // only the fresh download row.
                if (state.partialBytes > 0) resumeRow(state.partialBytes) else downloadRow()
                // Only this state passes failure text to the import row, built from the reason and
                // the other model id.
                importRow(importFailureText(state.reason, model, state.otherModelId))
            }

            // Failed: offer the plain download again, with the reason of the failure.
            is ModelDownloadState.Failed -> {
                // Only the reason strings "insufficient-storage" and "verification-failed" get
                // specific subtitles. Any other reason falls back to the generic failure text.
                NavigationRow(
                    icon = Icons.Filled.Download,
                    title = stringResource(R.string.summary_model_download),
                    subtitle = stringResource(
                        when (state.reason) {
                            "insufficient-storage" -> R.string.summary_model_failed_space
                            "verification-failed" -> R.string.summary_model_failed_verify
                            else -> R.string.summary_model_failed
                        },
                    ),
                    onClick = startDownload,
                )
                importRow(null)
            }
        }

        // Host-supplied rows sit after the state rows and before the licence paragraph.
        extraRows()

        // The model's terms, always visible.
        ExplanationParagraph(text = stringResource(R.string.summary_model_licence))
    }
}

/**
 * Size and peak memory are divided by 1_000_000_000f, so a peakMemoryBytes of 4_000_000_000
 * becomes 4.0 in the formatted string.
 */
@Composable
fun summaryRequirementsText(model: SummaryModel = SummaryModel.DEFAULT): String = stringResource(
    R.string.summary_requirements_body,
    model.sizeBytes / 1_000_000_000f,
    model.peakMemoryBytes / 1_000_000_000f,
)

/**
 * The card's always-visible explanation: what summarisation needs, and the model's licence.
 */
@Composable
fun summaryModelExplanation(): String = joinExplanations(
    summaryRequirementsText(),
    stringResource(R.string.summary_model_licence),
).orEmpty()

/**
 * Powers of ten, not 2^30, so 1_500_000_000 becomes 1.5f. This matches the divisor used in
 * summaryRequirementsText.
 */
private fun Long.toGigabytes(): Float = this / 1e9f
