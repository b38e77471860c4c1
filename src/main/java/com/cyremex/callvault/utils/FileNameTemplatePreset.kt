package com.cyremex.callvault.utils

import androidx.annotation.StringRes

/**
 * One starter template for the file-name template field, shown by its label resource.
 */
data class FileNameTemplatePreset(@StringRes val labelRes: Int, val template: String)
