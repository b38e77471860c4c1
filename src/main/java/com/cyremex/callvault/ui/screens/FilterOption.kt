package com.cyremex.callvault.ui.screens

/** One selectable filter value and its label. */
internal data class FilterOption<T>(val value: T, val label: String)
