/*
 * Exposes a model's backup work to Compose as state that starts Idle and is recomputed from the
 * newest work info in each flow emission.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.work.WorkManager
import com.cyremex.callvault.transcription.model.DownloadableModel
import com.cyremex.callvault.transcription.model.ModelTransferWorker

/**
 * Observes the state of the unique backup work for [model]; the latest work info
 * is mapped to a [ModelBackupState].
 */
@Composable
fun rememberModelBackupState(model: DownloadableModel): State<ModelBackupState> {
    val context = LocalContext.current
    val workManager = remember(context) { WorkManager.getInstance(context) }
    val workName = remember(model.id) { ModelTransferWorker.backupWorkName(model) }

    // Listing workName as a key restarts the collection when the model id changes, and Idle is
    // shown again until the new flow emits.
    return produceState<ModelBackupState>(ModelBackupState.Idle, workManager, workName) {
        workManager.getWorkInfosForUniqueWorkFlow(workName).collect { infos ->
            val info = infos.lastOrNull()
            // The error text is taken from the output data's "error" key, and
            // ModelBackupState.from only uses it for failed work.
            value = ModelBackupState.from(
                workState = info?.state,
                percent = info?.let { ModelTransferWorker.percentOf(it.progress) },
                error = info?.outputData?.getString("error"),
            )
        }
    }
}
