/*
 * Passes a DownloadableModel and a Uri, in that order and unchanged, to
 * WizardViewModel.importModel through a (DownloadableModel, Uri) -> Unit function object.
 */
package com.cyremex.callvault.ui.screens

import android.net.Uri
import com.cyremex.callvault.transcription.model.DownloadableModel
import com.cyremex.callvault.ui.viewmodels.WizardViewModel

internal class ModelImporter(private val viewModel: WizardViewModel) : (DownloadableModel, Uri) -> Unit {
    override fun invoke(model: DownloadableModel, uri: Uri) = viewModel.importModel(model, uri)
}
