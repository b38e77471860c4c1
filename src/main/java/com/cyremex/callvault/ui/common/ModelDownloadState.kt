package com.cyremex.callvault.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cyremex.callvault.transcription.model.DownloadableModel
import com.cyremex.callvault.transcription.model.ModelDownloadWorker
import com.cyremex.callvault.transcription.model.ModelRepository
import com.cyremex.callvault.transcription.model.ModelTransferWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

/**
 * The effective lifecycle state of a model, resolved from its download and import work.
 */
sealed interface ModelDownloadState {
    /** Nothing installed, in flight or kept on disk. */
    data object Absent : ModelDownloadState

    /** The download is queued, blocked, or running without reported progress yet. */
    data object Waiting : ModelDownloadState

    /**
     * The percent is passed through unclamped.
     */
    data class Downloading(val percent: Int) : ModelDownloadState

    /** A bundle is copying in. `percent` null = progress not reported. */
    data class Importing(val percent: Int?) : ModelDownloadState

    /** The download stopped but bytes are on disk. [downloadedBytes] is how much is kept. */
    data class Paused(val downloadedBytes: Long) : ModelDownloadState

    /** The download failed. */
    data class Failed(val reason: String?) : ModelDownloadState

    /** An import failed. [partialBytes] is the partial download kept on disk. */
    data class ImportFailed(
        val reason: String?,
        val otherModelId: String?,
        val partialBytes: Long = 0,
    ) : ModelDownloadState

    /** The model is installed. */
    data object Installed : ModelDownloadState

    companion object {

        /** Equal counts as newer; a missing timestamp counts as oldest. */
        private fun isImportNewer(importFailedAt: Long?, downloadFailedAt: Long?): Boolean =
            (importFailedAt ?: Long.MIN_VALUE) >= (downloadFailedAt ?: Long.MIN_VALUE)

        /**
         * SUCCEEDED, CANCELLED and null all count as inactive.
         */
        private fun isActive(state: WorkInfo.State?): Boolean =
            state == WorkInfo.State.RUNNING ||
                state == WorkInfo.State.ENQUEUED ||
                state == WorkInfo.State.BLOCKED

        /**
         * Resolve the effective state from the two progress streams.
         *
         * An active download wins; otherwise an import wins only while it is actually running.
         * A failed import is surfaced only when there is no failed download, or when the import
         * failure is at least as new as the download failure.
         */
        fun from(
            isInstalled: Boolean,
            workState: WorkInfo.State?,
            percent: Int?,
            error: String?,
            partialBytes: Long = 0,
            importState: WorkInfo.State? = null,
            importPercent: Int? = null,
            importError: String? = null,
            importOtherModelId: String? = null,
            downloadFailedAt: Long? = null,
            importFailedAt: Long? = null,
        ): ModelDownloadState = when {
            // Installed wins over any work state, even a running or failed one.
            isInstalled -> Installed

            // A running download with no reported percent shows as Waiting, not Downloading(0).
            workState == WorkInfo.State.RUNNING ->
                if (percent != null) Downloading(percent) else Waiting

            workState == WorkInfo.State.ENQUEUED || workState == WorkInfo.State.BLOCKED -> Waiting

            // An import already at work trumps every piece of leftover progress state.
            isActive(importState) -> Importing(importPercent)

            // Both timestamps missing compare equal, so the import failure wins; it also carries
            // partialBytes so kept bytes stay visible.
            importState == WorkInfo.State.FAILED &&
                (workState != WorkInfo.State.FAILED || isImportNewer(importFailedAt, downloadFailedAt)) -> ImportFailed(
                importError,
                importOtherModelId,
                partialBytes,
            )

            // Reached when the import has not failed, or when the download failure is strictly
            // newer than the import failure.
            workState == WorkInfo.State.FAILED -> Failed(error)

            // Only an idle, unfailed download with bytes on disk is Paused; zero bytes falls
            // through to Absent.
            partialBytes > 0 -> Paused(partialBytes)

            else -> Absent
        }
    }
}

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
        isInstalled = ModelRepository.isInstalled(appContext, model),
        workState = null,
        percent = null,
        error = null,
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
                isInstalled = installed,
                workState = downloadInfo?.state,
                percent = downloadInfo?.progress?.let(ModelDownloadWorker::percentOf),
                error = downloadInfo?.outputData?.getString("error"),
                partialBytes = partialBytes,
                importState = importInfo?.state,
                importPercent = importInfo?.progress?.let(ModelTransferWorker::percentOf),
                importError = importInfo?.outputData?.getString("error"),
                importOtherModelId = importInfo?.outputData
                    ?.getString("otherModelId"),
                downloadFailedAt = downloadInfo?.outputData?.finishedAt(),
                importFailedAt = importInfo?.outputData?.finishedAt(),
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
