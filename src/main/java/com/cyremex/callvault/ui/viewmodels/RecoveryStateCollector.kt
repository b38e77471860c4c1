/*
 * Recomputes the UI status each time the recovery flag emits, using computeStatus rather than the
 * emitted Boolean.
 */
package com.cyremex.callvault.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RecoveryStateCollector<T>(private val viewModel: HomeViewModel) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._uiState.update { it.copy(status = viewModel.computeStatus()) }
    }
}
