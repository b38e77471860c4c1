package com.cyremex.callvault.ui.common

import androidx.annotation.StringRes
import com.cyremex.callvault.R
import com.cyremex.callvault.data.SyncScheduleMode
import java.util.Calendar

/** Labels and choices of the Drive upload schedule. */
object SyncScheduleLabels {
    /** The days a weekly upload can run on, as [Calendar] day numbers, Monday first. */
    val DAY_OF_WEEK_OPTIONS: List<Int> = listOf(
        Calendar.MONDAY,
        Calendar.TUESDAY,
        Calendar.WEDNESDAY,
        Calendar.THURSDAY,
        Calendar.FRIDAY,
        Calendar.SATURDAY,
        Calendar.SUNDAY,
    )

    /** The minutes past the hour an upload can start at. */
    val MINUTE_OPTIONS: List<Int> = listOf(0, 15, 30, 45)

    /** The name of a [Calendar] day; an unknown number reads as Monday, the default day. */
    @StringRes
    fun dayOfWeekOf(day: Int): Int = when (day) {
        Calendar.TUESDAY -> R.string.wizard_day_tuesday
        Calendar.WEDNESDAY -> R.string.wizard_day_wednesday
        Calendar.THURSDAY -> R.string.wizard_day_thursday
        Calendar.FRIDAY -> R.string.wizard_day_friday
        Calendar.SATURDAY -> R.string.wizard_day_saturday
        Calendar.SUNDAY -> R.string.wizard_day_sunday
        else -> R.string.wizard_day_monday
    }

    @StringRes
    fun titleOf(mode: SyncScheduleMode): Int = when (mode) {
        SyncScheduleMode.IMMEDIATE -> R.string.wizard_schedule_immediate
        SyncScheduleMode.DAILY -> R.string.wizard_schedule_daily
        SyncScheduleMode.WEEKLY -> R.string.wizard_schedule_weekly
    }
}
