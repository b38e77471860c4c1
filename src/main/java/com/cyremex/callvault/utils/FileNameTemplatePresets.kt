package com.cyremex.callvault.utils

import com.cyremex.callvault.R

/**
 * The built-in file-name templates, in the order they are offered. The first is the default
 * template and the fallback for a template that matches none of them.
 */
val FILE_NAME_TEMPLATE_PRESETS: List<FileNameTemplatePreset> = listOf(
    FileNameTemplatePreset(R.string.settings_file_name_preset_date_direction_contact, "{date}_{direction}_{contact_name}"),
    FileNameTemplatePreset(R.string.settings_file_name_preset_date_direction_number, "{date}_{direction}_{phone_number}"),
    FileNameTemplatePreset(R.string.settings_file_name_preset_date_contact, "{date}_{contact_name}"),
    FileNameTemplatePreset(R.string.settings_file_name_preset_date_number, "{date}_{phone_number}"),
    FileNameTemplatePreset(R.string.settings_file_name_preset_contact_date, "{contact_name}_{date}"),
    FileNameTemplatePreset(R.string.settings_file_name_preset_number_date, "{phone_number}_{date}"),
    FileNameTemplatePreset(R.string.settings_file_name_preset_contact_number_date, "{contact_name}_{phone_number}_{date}"),
    FileNameTemplatePreset(R.string.settings_file_name_preset_number_contact_date, "{phone_number}_{contact_name}_{date}"),
    // The Honor/MagicOS dialer's own naming, so its call-log correction applies to our files.
    FileNameTemplatePreset(R.string.settings_file_name_preset_honor_dialer, "{contact_name}@{phone_number}_{date_compact}"),
)

/** The preset whose template is exactly [template], otherwise the first (default) preset. */
fun presetForTemplateOrFirst(template: String): FileNameTemplatePreset =
    FILE_NAME_TEMPLATE_PRESETS.firstOrNull { it.template == template } ?: FILE_NAME_TEMPLATE_PRESETS.first()
