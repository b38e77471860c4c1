/*
 * Forwards the chosen SyncScheduleMode unchanged to WizardViewModel.setSyncScheduleMode through a
 * (SyncScheduleMode) -> Unit function object.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.SyncScheduleMode
import com.cyremex.callvault.ui.viewmodels.WizardViewModel

internal class SyncScheduleModeSetter(private val viewModel: WizardViewModel) : (SyncScheduleMode) -> Unit {
    override fun invoke(mode: SyncScheduleMode) = viewModel.setSyncScheduleMode(mode)
}
