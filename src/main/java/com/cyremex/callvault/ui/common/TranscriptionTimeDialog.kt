/*
 * Lets the user pick an hour and a minute for daily scheduled transcription with two dropdowns
 * inside an alert dialog. The picked values are local state seeded from the caller's hour and
 * minute, and they reach the caller only through OK. Dismissing leaves the caller's values
 * unchanged.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R

/**
 * Picks the daily time of scheduled transcription with an hour and a minute field, starting from
 * [hour]:[minute]. OK hands the picked pair to [onConfirm]; Cancel, back and an outside tap call
 * [onDismiss].
 */
@Composable
fun TranscriptionTimeDialog(
    hour: Int,
    minute: Int,
    onDismiss: () -> Unit,
    onConfirm: (hour: Int, minute: Int) -> Unit,
) {
    // Keyed on hour and minute, so a new value from the caller resets the pick; otherwise the pick
    // survives recomposition of the dialog.
    var pickedHour by remember(hour) { mutableIntStateOf(hour) }
    var pickedMinute by remember(minute) { mutableIntStateOf(minute) }
    // Each option's key is the bare number and its label is padded to two digits, so 7 becomes key
    // "7" shown as "07"; onSelect turns the key back into an Int.
    val hours = (0..23).map { OptionItem(it.toString(), it.toString().padStart(2, '0')) }
    val minutes = (0..59).map { OptionItem(it.toString(), it.toString().padStart(2, '0')) }
    AlertDialog(
        onDismissRequest = onDismiss,
        // Its own width: at the platform's dialog width the window was measured anew on every frame.
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
        title = { Text(stringResource(R.string.transcription_time_label)) },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The clamp keeps the list index in range, so an out-of-range hour such as 24
                // selects 23 in the field.
                M3DropdownField(
                    label = stringResource(R.string.transcription_hour_label),
                    selected = hours[pickedHour.coerceIn(0, 23)],
                    options = hours,
                    onSelect = { pickedHour = it.key.toInt() },
                    modifier = Modifier.weight(1f),
                )
                M3DropdownField(
                    label = stringResource(R.string.transcription_minute_label),
                    selected = minutes[pickedMinute.coerceIn(0, 59)],
                    options = minutes,
                    onSelect = { pickedMinute = it.key.toInt() },
                    modifier = Modifier.weight(1f),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(pickedHour, pickedMinute) }) {
                Text(stringResource(R.string.general_ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.general_cancel)) }
        },
    )
}
