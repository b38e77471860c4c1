/*
 * Adapts a list collector to a set collector by converting each list with toSet, which drops
 * duplicate entries before forwarding.
 */
package com.cyremex.callvault.ui.viewmodels

import com.cyremex.callvault.data.recordings.db.RecordingCopies
import kotlinx.coroutines.flow.FlowCollector

internal class HomeViewModelCatalogMapCollector(
    private val collector: FlowCollector<Set<RecordingCopies>>,
) : FlowCollector<List<RecordingCopies>> {
    override suspend fun emit(value: List<RecordingCopies>) {
        collector.emit(value.toSet())
    }
}
