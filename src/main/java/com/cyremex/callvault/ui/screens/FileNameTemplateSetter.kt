/*
 * Forwards a template String, unchecked, to WizardViewModel.setFileNameTemplate through a (String)
 * -> Unit function object.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.ui.viewmodels.WizardViewModel

internal class FileNameTemplateSetter(private val viewModel: WizardViewModel) : (String) -> Unit {
    override fun invoke(template: String) = viewModel.setFileNameTemplate(template)
}
