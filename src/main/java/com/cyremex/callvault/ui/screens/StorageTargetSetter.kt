/*
 * Forwards the chosen StorageTarget unchanged to WizardViewModel.setStorageTarget through a
 * (StorageTarget) -> Unit function object.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.ui.viewmodels.WizardViewModel

internal class StorageTargetSetter(private val viewModel: WizardViewModel) : (StorageTarget) -> Unit {
    override fun invoke(target: StorageTarget) = viewModel.setStorageTarget(target)
}
