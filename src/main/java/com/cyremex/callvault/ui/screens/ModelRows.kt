package com.cyremex.callvault.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.transcription.model.DownloadNetwork
import com.cyremex.callvault.transcription.model.TranscriptionModel
import com.cyremex.callvault.ui.common.ConfirmDialog
import com.cyremex.callvault.ui.common.ModelDownloadState
import com.cyremex.callvault.ui.common.TranscriptionLabels
import com.cyremex.callvault.ui.common.rememberModelDownloadState
import com.cyremex.callvault.ui.common.rememberMobileDataDownloadPrompt

/**
 * Bytes per gigabyte, used to show the size of a partial download in GB.
 */
private const val BYTES_PER_GB = 1_000_000_000f
/**
 * The progress track is the bar colour at 20% opacity.
 */
private const val TRACK_ALPHA = 0.2f

/** Percentage denominator. */
private const val PERCENT = 100f

/**
 * Settings rows for a transcription model: delete, download, resume/discard,
 * progress or import rows depending on its download state, followed by its
 * credit line if it has one. A change of [updateTrigger] re-reads the
 * download state. [onBackup] is only offered for installed models; when it
 * is null no backup row is shown.
 */
@Composable
fun TranscriptionModelRows(
    model: TranscriptionModel,
    updateTrigger: Int,
    onDownload: (TranscriptionModel, DownloadNetwork) -> Unit,
    onCancel: (TranscriptionModel) -> Unit,
    onDelete: (TranscriptionModel) -> Unit,
    onImport: (TranscriptionModel, Uri) -> Unit,
    onCancelImport: (TranscriptionModel) -> Unit,
    onBackup: ((TranscriptionModel, Uri) -> Unit)? = null,
    onCancelBackup: (TranscriptionModel) -> Unit = {},
) {
    val downloadState by rememberModelDownloadState(model, updateTrigger)
    // Downloads go through the mobile-data prompt first.
    val confirmMobileThenDownload = rememberMobileDataDownloadPrompt()
    // The subtitle shown in the mobile-data prompt.
    val downloadTitle = stringResource(
        R.string.transcription_model_download_subtitle,
        model.sizeBytes / BYTES_PER_MB,
    )
    // Remembered so the callbacks keep a stable identity across recompositions.
    val onDownloadClick: (TranscriptionModel) -> Unit = remember(confirmMobileThenDownload, downloadTitle, onDownload) {
        { chosen -> confirmMobileThenDownload(downloadTitle) {
            // The prompt picks the network, and the chosen model plus that network are passed to
            // onDownload only after the prompt lets the download go ahead.
            network -> onDownload(chosen, network)
        } }
    }
    // Keyed on model and onImport, so a new model or callback builds a new lambda rather than
    // importing into a stale model.
    val onImportUri = remember(model, onImport) { { uri: Uri -> onImport(model, uri) } }
    val launchImport = rememberModelImportPicker(onImportUri)
    /**
     * Import row, optionally showing the reason of a failed import.
     */
    val importContent: @Composable (String?) -> Unit = { failure ->
        ModelImportRow(model, launchImport, failureText = failure)
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The state is captured in a local val so the is-checks below can smart-cast to read
        // percent, bytes and reason.
        when (val state = downloadState) {
        ModelDownloadState.Installed -> {
            NavigationRow(
                icon = Icons.Filled.Delete,
                title = stringResource(R.string.transcription_model_delete),
                subtitle = stringResource(R.string.transcription_model_installed),
                onClick = { onDelete(model) },
            )
            // Both backup and its cancel are bound to this model. onCancelBackup defaults to a
            // no-op.
            if (onBackup != null) ModelBackupRow(model, { uri -> onBackup(model, uri) }) { onCancelBackup(model) }
        }
        ModelDownloadState.Absent -> { TranscriptionDownloadRow(model, onDownloadClick)
            importContent(null)
        }
        // Waiting for a worker to pick up the download: no percentage, only a cancel.
        ModelDownloadState.Waiting ->
            ModelDownloadingRow(stringResource(R.string.transcription_model_waiting), null, {
                onCancel(model) })
        is ModelDownloadState.Downloading ->
            ModelDownloadingRow(
                stringResource(R.string.transcription_model_downloading, state.percent),
                state.percent,
                { onCancel(model) },
            )
        is ModelDownloadState.Importing ->
            ModelImportingRow(state.percent) { onCancelImport(model) }
        is ModelDownloadState.Paused -> { TranscriptionResumeRow(model, state.downloadedBytes, onDownloadClick)
            // Discarding a partial download uses the same onDelete callback as deleting an
            // installed model.
            TranscriptionDiscardRow(model, state.downloadedBytes, onDelete)
            importContent(null)
        }
        // A partial download left over from before the import can still be
        // resumed or discarded; the import row shows the failure reason.
        is ModelDownloadState.ImportFailed -> {
            // A leftover partial file of any size above zero offers resume and discard. With no
            // partial bytes, only the plain download row is shown.
            if (state.partialBytes > 0L) {
                TranscriptionResumeRow(model, state.partialBytes, onDownloadClick)
                TranscriptionDiscardRow(model, state.partialBytes, onDelete)
            } else {
                TranscriptionDownloadRow(model, onDownloadClick)
            }
            // The failure text is built from the reason, the model and otherModelId, and shown
            // inside the import row.
            importContent(
                importFailureText(
                    state.reason, model, state.otherModelId,
                ),
            )
        }
        is ModelDownloadState.Failed ->
            NavigationRow(
                icon = Icons.Filled.Download,
                title = stringResource(R.string.transcription_model_download),
                subtitle = stringResource(
                    when (state.reason) {
                        "insufficient-storage" -> R.string.transcription_model_failed_space
                        "verification-failed" -> R.string.transcription_model_failed_verify
                        else -> R.string.transcription_model_failed
                    },
                ),
                onClick = { onDownloadClick(model) },
            ).also { importContent(null) }
        }
        // Credit line for the model, if it has one.
        TranscriptionLabels.creditOf(model)?.let { ModelCreditParagraph(stringResource(it)) }
    }
}

/**
 * Credit / attribution text shown below a model's rows.
 */
@Composable
private fun ModelCreditParagraph(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Resume row for a partial download of [model], showing the downloaded and
 * the total size in MB; [onDownload] resumes the download.
 */
@Composable
private fun TranscriptionResumeRow(
    model: TranscriptionModel,
    downloadedBytes: Long,
    onDownload: (TranscriptionModel) -> Unit,
) {
    NavigationRow(
        icon = Icons.Filled.Download,
        title = stringResource(R.string.transcription_model_resume),
        subtitle = stringResource(
            R.string.transcription_model_resume_subtitle,
            downloadedBytes / BYTES_PER_MB,
            model.sizeBytes / BYTES_PER_MB,
        ),
        onClick = { onDownload(model) },
    )
}

/**
 * Discard row for a partial download, showing its size in GB; asks for
 * confirmation before calling [onDelete].
 */
@Composable
private fun TranscriptionDiscardRow(
    model: TranscriptionModel,
    downloadedBytes: Long,
    onDelete: (TranscriptionModel) -> Unit,
) {
    // Float division gives fractional gigabytes, for example 1_500_000_000 bytes gives 1.5.
    val usageGb = downloadedBytes / BYTES_PER_GB
    // The pending flag uses remember, not rememberSaveable, so an open dialog is not kept across a
    // configuration change.
    var pendingDiscard by remember { mutableStateOf(false) }
    if (pendingDiscard) {
        ConfirmDialog(
            title = stringResource(R.string.summary_discard_confirm_title),
            message = stringResource(R.string.summary_discard_confirm_body, usageGb),
            confirmLabel = stringResource(R.string.summary_discard_confirm_confirm),
            onDismiss = { pendingDiscard = false },
        ) { pendingDiscard = false
            onDelete(model)
        }
    }
    NavigationRow(
        icon = Icons.Filled.Delete,
        title = stringResource(R.string.summary_model_discard),
        subtitle = stringResource(R.string.summary_model_discard_subtitle, usageGb),
        onClick = { pendingDiscard = true },
    )
}

/**
 * Download row for a model, showing its size in MB.
 */
@Composable
private fun TranscriptionDownloadRow(
    model: TranscriptionModel,
    onDownload: (TranscriptionModel) -> Unit,
) {
    NavigationRow(
        icon = Icons.Filled.Download,
        title = stringResource(R.string.transcription_model_download),
        subtitle = stringResource(
            R.string.transcription_model_download_subtitle,
            model.sizeBytes / BYTES_PER_MB,
        ),
        onClick = { onDownload(model) },
    )
}

/**
 * A labeled progress bar with a cancel action. A null [percent] shows an
 * indeterminate bar.
 */
@Composable
internal fun ModelDownloadingRow(
    label: String,
    percent: Int?,
    onCancel: () -> Unit,
    cancelLabel: String = stringResource(R.string.summary_model_cancel),
) {
    val barColor = MaterialTheme.colorScheme.primary
    val trackColor = barColor.copy(alpha = TRACK_ALPHA)
    val barModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavigationRow(
            icon = Icons.Filled.Close,
            title = label,
            subtitle = cancelLabel,
            onClick = onCancel,
        )
        if (percent != null) {
            // The progress is percent over 100, for example 42 gives 0.42.
            LinearProgressIndicator(
                progress = { percent / PERCENT },
                modifier = barModifier,
                color = barColor,
                trackColor = trackColor,
            )
        } else {
            // With no percent the bar is indeterminate, as in the waiting state.
            LinearProgressIndicator(
                modifier = barModifier,
                color = barColor,
                trackColor = trackColor,
            )
        }
        // This gap separates the bar from whatever row follows.
        Spacer(Modifier.height(8.dp))
    }
}
