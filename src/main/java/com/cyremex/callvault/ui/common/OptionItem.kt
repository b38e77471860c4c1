package com.cyremex.callvault.ui.common

/**
 * One choice of an [M3DropdownField]. [key] is what the caller stores; [label] is shown in the
 * field and the menu, with [description] as a second line in the menu. A disabled option is
 * listed but cannot be picked.
 */
data class OptionItem(
    val key: String,
    val label: String,
    val description: String? = null,
    val enabled: Boolean = true,
)
