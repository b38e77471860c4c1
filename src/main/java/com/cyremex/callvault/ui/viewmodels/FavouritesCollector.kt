/*
 * Copies each emitted list of favourite keys into the view model's UI state as a set.
 */
package com.cyremex.callvault.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FavouritesCollector<T>(private val viewModel: HomeViewModel) :
    FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        viewModel._uiState.update {
            // Favourites-only filtering is switched off once no favourites remain, and it is never
            // switched on here.
            it.copy(favouriteKeys = value.toSet(), favouritesOnly = it.favouritesOnly && value.isNotEmpty())
        }
    }
}
