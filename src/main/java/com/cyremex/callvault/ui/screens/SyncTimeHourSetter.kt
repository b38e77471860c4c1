/*
 * Forwards an Int hour, unchecked, to WizardViewModel.setSyncTimeHour through an (Int) -> Unit
 * function object.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.ui.viewmodels.WizardViewModel

internal class SyncTimeHourSetter(private val viewModel: WizardViewModel) : (Int) -> Unit {
    override fun invoke(hour: Int) = viewModel.setSyncTimeHour(hour)
}
