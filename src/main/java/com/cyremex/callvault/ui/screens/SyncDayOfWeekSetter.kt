/*
 * Forwards an Int day, unchecked, to WizardViewModel.setSyncDayOfWeek through an (Int) -> Unit
 * function object.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.ui.viewmodels.WizardViewModel

internal class SyncDayOfWeekSetter(private val viewModel: WizardViewModel) : (Int) -> Unit {
    override fun invoke(day: Int) = viewModel.setSyncDayOfWeek(day)
}
