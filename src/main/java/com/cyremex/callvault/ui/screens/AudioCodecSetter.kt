/*
 * Forwards a codec String, unchecked, to WizardViewModel.setAudioCodec through a (String) -> Unit
 * function object.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.ui.viewmodels.WizardViewModel

internal class AudioCodecSetter(private val viewModel: WizardViewModel) : (String) -> Unit {
    override fun invoke(codec: String) = viewModel.setAudioCodec(codec)
}
