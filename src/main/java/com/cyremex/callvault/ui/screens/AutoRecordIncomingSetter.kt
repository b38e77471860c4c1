/*
 * Forwards a Boolean unchanged to WizardViewModel.setAutoRecordIncoming through a (Boolean) ->
 * Unit function object.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.ui.viewmodels.WizardViewModel

internal class AutoRecordIncomingSetter(private val viewModel: WizardViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setAutoRecordIncoming(enabled)
}
