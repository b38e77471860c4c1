/*
 * Acts as a flow collector that ignores the contents of each emitted set and uses every emission
 * only as a reload trigger.
 */
package com.cyremex.callvault.ui.viewmodels

import com.cyremex.callvault.data.recordings.db.RecordingCopies
import kotlinx.coroutines.flow.FlowCollector

// Reloads the list quietly on every catalog emission.
internal class HomeViewModelCatalogCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<Set<RecordingCopies>> {
    override suspend fun emit(value: Set<RecordingCopies>) {
        viewModel.reloadListQuietly()
    }
}
