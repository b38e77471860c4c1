/*
 * Forwards an Int minute, unchecked, to WizardViewModel.setSyncTimeMinute through an (Int) -> Unit
 * function object.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.ui.viewmodels.WizardViewModel

internal class SyncTimeMinuteSetter(private val viewModel: WizardViewModel) : (Int) -> Unit {
    override fun invoke(minute: Int) = viewModel.setSyncTimeMinute(minute)
}
