/*
 * Fetches the recording items by handing the view model's application context to the repository's
 * listing call.
 */
package com.cyremex.callvault.ui.viewmodels

import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.recordings.listRecordings

// Lists the recordings for one list pass.
internal class HomeViewModelListRecordings(private val viewModel: HomeViewModel) {
    suspend fun run(): List<RecordingsRepository.RecordingItem> =
        RecordingsRepository.listRecordings(viewModel.appContext)
}
