/*
 * Stores each emitted tag map in UI state and checks the active tag filter against it.
 */
package com.cyremex.callvault.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TagsCollector<T>(private val viewModel: HomeViewModel) :
    FlowCollector<Map<String, Set<String>>> {
    override suspend fun emit(value: Map<String, Set<String>>) {
        viewModel._uiState.update {
            val tags = it.tagFilter
            // A filter whose tag is no longer in any set becomes null, and a null filter stays
            // null.
            val tag = tags?.takeIf { tag ->
                value.values.any { tag in it }
            }
            it.copy(recordingTags = value, tagFilter = tag)
        }
    }
}
