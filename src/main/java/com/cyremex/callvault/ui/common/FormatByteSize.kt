package com.cyremex.callvault.ui.common

import java.util.Locale

/** Binary units: one step up every 1024. */
private const val UNIT_STEP = 1024.0

/**
 * A size for display: whole bytes below 1 KB, then KB, MB and GB with one decimal in the
 * current locale, e.g. 1536 gives "1.5 KB". A negative size shows as 0 B.
 */
fun formatByteSize(bytes: Long): String {
    if (bytes < UNIT_STEP) return "${bytes.coerceAtLeast(0)} B"
    var value = bytes / UNIT_STEP
    var unit = 0
    // Stops at GB: anything larger is shown as a large number of gigabytes.
    while (value >= UNIT_STEP && unit < UNITS.lastIndex) {
        value /= UNIT_STEP
        unit++
    }
    return String.format(Locale.getDefault(), "%.1f %s", value, UNITS[unit])
}

private val UNITS = listOf("KB", "MB", "GB")
