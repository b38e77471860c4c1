package com.cyremex.callvault.ui.screens

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.cyremex.callvault.integrations.adb.ShellGrantGate
import com.cyremex.callvault.ui.viewmodels.HomeViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-grant gate: read the OEM gate off the main thread only while a re-grant is needed,
 *  otherwise publish null. */
internal suspend fun ProduceStateScope<ShellGrantGate.OemGate?>.grantBlockedBy(
    uiState: State<HomeViewModel.HomeUiState>,
    context: Context
) {
    // The status is read once per run, so a later status change only takes effect when this
    // producer runs again.
    val active = uiState.value.status == HomeViewModel.HomeStatus.UPDATE_REGRANT_NEEDED
    // Any other status publishes null, which clears a gate left over from an earlier run.
    value = if (!active) null else withContext(Dispatchers.IO) { grantBlockedBy(context) }
}
