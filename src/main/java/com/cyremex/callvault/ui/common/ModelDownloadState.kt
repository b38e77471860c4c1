package com.cyremex.callvault.ui.common

import androidx.work.WorkInfo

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
