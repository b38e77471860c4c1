package com.cyremex.callvault.ui.common

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The time of day a scheduled run starts, in the current locale's short style ("2:30 AM" or
 * "02:30"). Out-of-range values are clamped to a valid time.
 */
fun formatRunTime(hour: Int, minute: Int): String =
    LocalTime.of(hour.coerceIn(0, 23), minute.coerceIn(0, 59))
        .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
