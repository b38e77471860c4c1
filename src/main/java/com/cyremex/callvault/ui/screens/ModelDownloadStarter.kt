/*
 * Passes a DownloadableModel and a DownloadNetwork, in that order, to
 * WizardViewModel.downloadModel through a two-argument function object.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.transcription.model.DownloadNetwork
import com.cyremex.callvault.transcription.model.DownloadableModel
import com.cyremex.callvault.ui.viewmodels.WizardViewModel

internal class ModelDownloadStarter(private val viewModel: WizardViewModel) : (DownloadableModel, DownloadNetwork) -> Unit {
    /**
     * Neither argument is inspected here, so any choice of network is left to the view model.
     */
    override fun invoke(model: DownloadableModel, network: DownloadNetwork) =
        viewModel.downloadModel(model, network)
}
