package com.cyremex.callvault.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.work.Data
import androidx.work.WorkManager

import com.cyremex.callvault.transcription.model.DownloadableModel
import com.cyremex.callvault.transcription.model.ModelDownloadWorker
import com.cyremex.callvault.transcription.model.ModelRepository
import com.cyremex.callvault.transcription.model.ModelTransferWorker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

/**
 * Sentinel default for Data.getLong, which cannot return null; finishedAt turns it into null.
 */
private const val NO_TIME = -1L

/**
 * Observes a [DownloadableModel]'s current state: the on-disk install flag and partial-download
 * bytes, plus the latest [ModelDownloadWorker] download and [ModelTransferWorker] import work
 * (state, progress, error and finish time).
 *
 * A change of `refreshKey` restarts the observer.
 */
@Composable
internal fun rememberModelDownloadState(
    model: DownloadableModel,
    refreshKey: Int = 0,
): State<ModelDownloadState> {
    val context = LocalContext.current
    val appContext = remember(context) { context.applicationContext }
    val workManager = remember(context) { WorkManager.getInstance(context) }
    val downloadName = remember(model.id) { ModelDownloadWorker.workNameFor(model) }
    val importName = remember(model.id) { ModelTransferWorker.importWorkName(model) }

    // Shown until the first combined emission; work fields start null.
    val initial = ModelDownloadState.from(
        installed = ModelRepository.isInstalled(appContext, model),
        downloadState = null,
        downloadProgress = null,
        downloadError = null,
        partialBytes = ModelRepository.partialBytes(appContext, model),
    )

    return produceState(initial, workManager, downloadName, importName, model.id, refreshKey) {
        // combine emits only after both unique-work flows have emitted once; lastOrNull takes the
        // latest entry and gives null when no work exists under that name.
        combine(
            workManager.getWorkInfosForUniqueWorkFlow(downloadName),
            workManager.getWorkInfosForUniqueWorkFlow(importName),
        ) { downloadInfos, importInfos ->
            downloadInfos.lastOrNull() to importInfos.lastOrNull()
        }.collect { (downloadInfo, importInfo) ->
            val (installed, partialBytes) = withContext(Dispatchers.IO) {
                // Install flag and partial bytes are re-read on every work update, off the main
                // thread, since finished work may have changed the files.
                ModelRepository.isInstalled(appContext, model) to
                    ModelRepository.partialBytes(appContext, model)
            }
            value = ModelDownloadState.from(
                installed = installed,
                downloadState = downloadInfo?.state,
                downloadProgress = downloadInfo?.progress?.let(ModelDownloadWorker::percentOf),
                downloadError = downloadInfo?.outputData?.getString("error"),
                partialBytes = partialBytes,
                importState = importInfo?.state,
                importProgress = importInfo?.progress?.let(ModelTransferWorker::percentOf),
                importError = importInfo?.outputData?.getString("error"),
                importConflictModelId = importInfo?.outputData
                    ?.getString("otherModelId"),
                downloadFinishedAtMillis = downloadInfo?.outputData?.finishedAt(),
                importFinishedAtMillis = importInfo?.outputData?.finishedAt(),
            )
        }
    }
}

/**
 * Absent key reads back as the default, so a missing finish time comes out as null; a stored -1
 * would read as null too.
 */
private fun Data.finishedAt(): Long? =
    getLong("finishedAt", NO_TIME).takeIf { it != NO_TIME }
