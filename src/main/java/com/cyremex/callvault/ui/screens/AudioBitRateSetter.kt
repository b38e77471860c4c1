/*
 * Forwards an Int bit rate, unchecked, to WizardViewModel.setAudioBitRate through an (Int) -> Unit
 * function object.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.ui.viewmodels.WizardViewModel

internal class AudioBitRateSetter(private val viewModel: WizardViewModel) : (Int) -> Unit {
    override fun invoke(bitRate: Int) = viewModel.setAudioBitRate(bitRate)
}
