/*
 * Hands a merge of primary with others to MergeService and returns its outcome, passing progress
 * counts and phase changes to the given callbacks.
 */
package com.cyremex.callvault.ui.viewmodels

import androidx.lifecycle.viewModelScope

import com.cyremex.callvault.data.merge.MergePhase
import com.cyremex.callvault.data.merge.MergeService

import kotlinx.coroutines.launch

/**
 * Each callback is launched in a new coroutine and not awaited, so it may run after the outcome
 * has returned.
 */
internal suspend fun HomeViewModel.mergeOutcome(
    primary: String,
    others: List<String>,
    onPartProgress: (Int) -> Unit,
    onPhase: (MergePhase) -> Unit
): MergeService.Outcome =
    MergeService.merge(
        appContext,
        primary,
        others,
        // Each progress and phase report is relayed to the callers through viewModelScope.
        { merged -> viewModelScope.launch { onPartProgress(merged) } },
        { p -> viewModelScope.launch { onPhase(p) } }
    )
