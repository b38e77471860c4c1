/*
 * Builds the wizard's sync schedule step. The mode dropdown is always shown, the day dropdown only
 * for WEEKLY, and the hour and minute dropdowns for every mode except IMMEDIATE. Options are
 * OptionItem lists with the value in text as the key. The current values are matched by key,
 * falling back to the first option for display only, and each pick is parsed back and handed
 * straight to its callback with no state of its own.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.SyncScheduleMode
import com.cyremex.callvault.ui.common.CvCard
import com.cyremex.callvault.ui.common.M3DropdownField
import com.cyremex.callvault.ui.common.OptionItem
import com.cyremex.callvault.ui.common.SyncScheduleLabels
import java.util.Calendar

/**
 * Wizard step for when recordings are copied to Drive: the schedule mode, then the day (weekly
 * only) and the time (daily and weekly). Each pick goes straight to its callback.
 */
@Composable
internal fun ScheduleStep(
    mode: SyncScheduleMode,
    hour: Int,
    minute: Int,
    dayOfWeek: Int,
    onModeChange: (SyncScheduleMode) -> Unit,
    onHourChange: (Int) -> Unit,
    onMinuteChange: (Int) -> Unit,
    onDayOfWeekChange: (Int) -> Unit,
) {
    // Each mode carries a title and a one-line description, shown in the menu.
    val modeOptions = SyncScheduleMode.entries.map {
        OptionItem(
            it.key,
            stringResource(SyncScheduleLabels.titleOf(it)),
            stringResource(
                when (it) {
                    // The when is exhaustive over the modes, so adding a mode fails to compile
                    // until it has a description.
                    SyncScheduleMode.IMMEDIATE -> R.string.wizard_ui_schedule_immediate_desc
                    SyncScheduleMode.DAILY -> R.string.wizard_ui_schedule_daily_desc
                    SyncScheduleMode.WEEKLY -> R.string.wizard_ui_schedule_weekly_desc
                },
            ),
        )
    }
    // Reading the mode through fromKey keeps the callback typed, whatever keys the options use.
    CvCard(contentPadding = PaddingValues(vertical = 8.dp)) {
        DropdownRow {
            M3DropdownField(
                label = stringResource(R.string.wizard_schedule_mode_label),
                selected = modeOptions.firstOrNull { it.key == mode.key } ?: modeOptions.first(),
                options = modeOptions,
                onSelect = { onModeChange(SyncScheduleMode.fromKey(it.key)) },
            )
        }
        // Example: the Calendar value for Monday is matched against the key built from the same
        // number, so the day shows as picked.
        if (mode == SyncScheduleMode.WEEKLY) {
            // Keys are the Calendar day values as strings.
            val dayOptions = SyncScheduleLabels.DAY_OF_WEEK_OPTIONS.map { d ->
                OptionItem(d.toString(), stringResource(SyncScheduleLabels.dayOfWeekOf(d)))
            }
            DropdownRow {
                // A key that does not parse as a number falls back to Monday.
                M3DropdownField(
                    label = stringResource(R.string.wizard_schedule_day_label),
                    selected = dayOptions.firstOrNull { it.key == dayOfWeek.toString() } ?: dayOptions.first(),
                    options = dayOptions,
                    onSelect = { onDayOfWeekChange(it.key.toIntOrNull() ?: Calendar.MONDAY) },
                )
            }
        }
        // Right away needs no time.
        if (mode != SyncScheduleMode.IMMEDIATE) {
            // Hour keys are plain numbers and the labels are zero-padded, so 7 has key "7" and
            // shows as "07".
            val hourOptions = (0..23).map { OptionItem(it.toString(), it.toString().padStart(2, '0')) }
            // Minutes come from a fixed list, so a stored minute outside it shows as the first
            // entry until the user picks.
            val minuteOptions = SyncScheduleLabels.MINUTE_OPTIONS.map { OptionItem(it.toString(), it.toString().padStart(2, '0')) }
            // Hour and minute are picked separately, and each change is reported on its own.
            DropdownRow {
                M3DropdownField(
                    label = stringResource(R.string.wizard_schedule_hour_label),
                    selected = hourOptions.firstOrNull { it.key == hour.toString() } ?: hourOptions.first(),
                    options = hourOptions,
                    onSelect = { onHourChange(it.key.toInt()) },
                )
            }
            // onSelect's toInt cannot fail here, because every key was built from an Int.
            DropdownRow {
                M3DropdownField(
                    label = stringResource(R.string.wizard_schedule_minute_label),
                    selected = minuteOptions.firstOrNull { it.key == minute.toString() } ?: minuteOptions.first(),
                    options = minuteOptions,
                    onSelect = { onMinuteChange(it.key.toInt()) },
                )
            }
        }
    }
}
