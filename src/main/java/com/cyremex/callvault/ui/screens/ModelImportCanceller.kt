/*
 * Passes the given DownloadableModel to WizardViewModel.cancelModelImport through a
 * (DownloadableModel) -> Unit function object, adding no checks of its own.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.transcription.model.DownloadableModel
import com.cyremex.callvault.ui.viewmodels.WizardViewModel

internal class ModelImportCanceller(private val viewModel: WizardViewModel) : (DownloadableModel) -> Unit {
    override fun invoke(model: DownloadableModel) = viewModel.cancelModelImport(model)
}
