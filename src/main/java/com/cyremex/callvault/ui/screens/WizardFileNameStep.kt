/*
 * Renders the wizard step for picking a file-name template from the presets, shows an example of
 * the chosen template, and for one template adds a dialer hint card. The incoming template string
 * is resolved to a preset, and the dropdown, example and hint check all use that preset's
 * template. A selection sends the option's key, which is a preset template string, up through
 * onSelectTemplate. settingsVersion only goes on to the hint as its refresh key.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.ui.common.CvCard
import com.cyremex.callvault.ui.common.HonorDialerHint
import com.cyremex.callvault.ui.common.M3DropdownField
import com.cyremex.callvault.ui.common.OptionItem
import com.cyremex.callvault.utils.FILE_NAME_TEMPLATE_PRESETS
import com.cyremex.callvault.utils.fileNameTemplateExample
import com.cyremex.callvault.utils.presetForTemplateOrFirst

@Composable
internal fun FileNameStep(
    template: String,
    settingsVersion: Int,
    onSelectTemplate: (String) -> Unit,
) {
    // Each option is keyed by its preset's template string, so keys compare directly with
    // selectedTemplate; its description shows that preset's example.
    val presetItems =
        FILE_NAME_TEMPLATE_PRESETS.map { preset ->
            OptionItem(
                key = preset.template,
                label = stringResource(preset.labelRes),
                description = stringResource(R.string.settings_file_name_template_example, fileNameTemplateExample(preset.template)),
            )
        }
    // The dropdown, example hint and dialer check use this resolved preset template rather than
    // the raw template parameter.
    val selectedTemplate = presetForTemplateOrFirst(template).template
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
            // If no option key matches selectedTemplate, the first option is shown as selected.
            M3DropdownField(
                label = stringResource(R.string.settings_file_name_template_preset),
                selected = presetItems.find { it.key == selectedTemplate } ?: presetItems.first(),
                options = presetItems,
                onSelect = { onSelectTemplate(it.key) },
            )
        }
        SettingsHint(
            text = stringResource(
                R.string.settings_file_name_template_example,
                fileNameTemplateExample(selectedTemplate),
            ),
        )
        // The dialer hint is shown only for the contact-name-and-number template.
        if (selectedTemplate == "{contact_name}@{phone_number}_{date_compact}") {
            CvCard {
                HonorDialerHint(refreshKey = settingsVersion)
            }
        }
    }
}
