/*
 * Turns a WorkManager work state, plus an optional progress percent and error text, into one of
 * four UI states for a model backup.
 */
package com.cyremex.callvault.ui.common

import androidx.work.WorkInfo

sealed interface ModelBackupState {
    data object Idle : ModelBackupState
    data class Running(val percent: Int?) : ModelBackupState
    data object Done : ModelBackupState
    data class Failed(val reason: String?) : ModelBackupState

    companion object {
        fun from(workState: WorkInfo.State?, percent: Int?, error: String?): ModelBackupState =
            when (workState) {
                // With no work info, or once the work is cancelled, the backup is shown as not
                // started.
                null, WorkInfo.State.CANCELLED -> Idle
                // Queued and blocked work also count as running, so the percent can be null until
                // the worker reports progress.
                WorkInfo.State.RUNNING,
                WorkInfo.State.ENQUEUED,
                WorkInfo.State.BLOCKED -> Running(percent)
                WorkInfo.State.SUCCEEDED -> Done
                WorkInfo.State.FAILED -> Failed(error)
            }
    }
}
