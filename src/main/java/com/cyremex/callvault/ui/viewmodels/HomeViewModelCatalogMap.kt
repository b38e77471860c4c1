/*
 * Presents a list flow as a set flow by wrapping the collector on each collection.
 */
package com.cyremex.callvault.ui.viewmodels

import com.cyremex.callvault.data.recordings.db.RecordingCopies
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the catalog's list emissions to sets.
internal class HomeViewModelCatalogMap(
    private val upstream: Flow<List<RecordingCopies>>,
) : Flow<Set<RecordingCopies>> {
    override suspend fun collect(collector: FlowCollector<Set<RecordingCopies>>) {
        // Nothing runs until collect is called, and every collect starts a new upstream
        // collection.
        upstream.collect(HomeViewModelCatalogMapCollector(collector))
    }
}
