/*
 * Forwards a Boolean unchanged to WizardViewModel.setCarrierRecording through a (Boolean) -> Unit
 * function object.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.ui.viewmodels.WizardViewModel

internal class CarrierRecordingSetter(private val viewModel: WizardViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setCarrierRecording(enabled)
}
