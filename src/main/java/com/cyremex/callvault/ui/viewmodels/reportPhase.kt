package com.cyremex.callvault.ui.viewmodels

import com.cyremex.callvault.data.merge.MergePhase

// Passes the current merge phase to the phase callback.
private suspend fun reportPhase(
    onPhase: (MergePhase) -> Unit,
    phase: MergePhase
) { onPhase.invoke(phase) }
