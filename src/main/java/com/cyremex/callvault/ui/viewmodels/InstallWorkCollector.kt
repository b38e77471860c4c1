/*
 * Turns each batch of install work reports into UI state: whether any work is still running, its
 * progress percent, and the update tags read from the view model.
 */
package com.cyremex.callvault.ui.viewmodels

import androidx.work.WorkInfo

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class InstallWorkCollector<T>(private val viewModel: HomeViewModel) :
    FlowCollector<List<WorkInfo>> {
    override suspend fun emit(value: List<WorkInfo>) {
        val work = value.firstOrNull { !it.state.isFinished }
        // When no unfinished work exists, or it has not reported the progress key, the percent is
        // -1.
        val progress = work?.progress?.getInt("progress_percent", -1) ?: -1
        viewModel._uiState.update {
            it.copy(
                installInProgress = work != null,
                installProgressPercent = progress,
                availableUpdateTag = viewModel.preferences.availableUpdateTag,
                updatePopupSessionTag = viewModel.updatePopupTag()
            )
        }
    }
}
