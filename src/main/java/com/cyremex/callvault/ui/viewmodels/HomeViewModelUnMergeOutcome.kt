/*
 * Runs an un-merge of one merged recording through MergeService and passes each part's index and
 * finished flag back to the caller's callback.
 */
package com.cyremex.callvault.ui.viewmodels

import androidx.lifecycle.viewModelScope
import com.cyremex.callvault.data.merge.MergeService
import kotlinx.coroutines.launch

internal class HomeViewModelUnMergeOutcome(
    private val viewModel: HomeViewModel,
    private val mergedName: String,
    private val onPartProgress: (Int, Boolean) -> Unit,
) {

    suspend fun run(): MergeService.Outcome =
        MergeService.unMerge(viewModel.appContext, mergedName) { index, finished ->
            reportPartProgress(index, finished)
        }

    // Progress is forwarded on the view model's scope.
    private fun reportPartProgress(index: Int, finished: Boolean) {
        // Each report becomes its own coroutine, so the un-merge callback returns without waiting
        // for onPartProgress to run.
        viewModel.viewModelScope.launch { onPartProgress.invoke(index, finished) }
    }
}
