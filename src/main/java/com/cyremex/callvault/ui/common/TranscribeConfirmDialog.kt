package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.transcription.LongTranscriptionWarning
import java.text.NumberFormat
import java.util.Locale

// Minutes per hour for the duration formatting below.
private const val MINUTES_PER_HOUR = 60

// Milliseconds per minute, for rounding up to whole minutes.
private const val MS_PER_MINUTE = 60_000L

/**
 * The on-device transcription cost estimate, formatted for display. Anything under
 * a minute gets its own wording; longer durations are rounded up to whole minutes
 * (see [quotedMinutes]) and shown as minutes, or as hours and minutes from an hour on.
 */
@Composable
fun formatEstimate(ms: Long): String {
    val minutes = quotedMinutes(ms)
    return when {
        // This tests the raw ms, not the rounded minutes, so 1 to 59_999 ms (and zero or negative)
        // get the under-a-minute wording even though quotedMinutes would give 1 or 0.
        ms < MS_PER_MINUTE -> stringResource(R.string.transcribe_estimate_under_minute)
        // Example: 3_660_001 ms rounds up to 62 minutes, which lands in the else branch as 1 hour
        // and 2 minutes.
        minutes < MINUTES_PER_HOUR -> stringResource(R.string.transcribe_estimate_minutes, minutes)
        else -> stringResource(
            R.string.transcribe_estimate_hours,
            minutes / MINUTES_PER_HOUR,
            minutes % MINUTES_PER_HOUR,
        )
    }
}

/**
 * Rounds a duration up to whole minutes; zero or negative durations give 0.
 */
fun quotedMinutes(ms: Long): Int {
    if (ms <= 0L) return 0
    // Ceiling division, so any partial minute counts as a whole one: 61_000 ms gives (61_000 +
    // 59_999) / 60_000 = 2, while exactly 60_000 ms gives 1.
    return ((ms + MS_PER_MINUTE - 1) / MS_PER_MINUTE).toInt()
}

/**
 * The slowdown factor for display: exactly one decimal, using [locale]'s number format.
 */
fun formatSlowdown(factor: Double, locale: Locale): String = NumberFormat.getNumberInstance(locale).apply {
    // Setting both bounds makes 2.0 print with its decimal and longer fractions round to one
    // digit.
    minimumFractionDigits = 1
    maximumFractionDigits = 1
}.format(factor)

/**
 * The whole long-call comparison line (audio length + slowdown + estimate) for a call
 * over the warning threshold, or null when it stays under.
 *
 * [isFirstRun] drops the passed-in [estimateMs], so the estimate is computed without it.
 */
@Composable
fun longCallLine(audioMs: Long, estimateMs: Long?, isFirstRun: Boolean): String? {
    // The first argument is always false here, so only audioMs decides whether a line is produced.
    if (!LongTranscriptionWarning.shouldWarn(false, audioMs)) return null
    // On first run the caller's estimate is replaced by null before estimating.
    val estimate = LongTranscriptionWarning.estimateMs(audioMs, if (isFirstRun) null else estimateMs)
    val slowdown = formatSlowdown(
        LongTranscriptionWarning.slowdown(audioMs, estimate),
        LocalConfiguration.current.locales[0],
    )
    return stringResource(
        R.string.transcribe_long_call_line,
        formatEstimate(audioMs),
        slowdown,
        formatEstimate(estimate),
    )
}

/**
 * Asks before transcribing a call. [onConfirm] receives whether the "don't ask again"
 * box was checked. With [showsBatteryNotice] false the notice and its checkbox are
 * left out. On first run only the title is phrased differently.
 */
@Composable
fun TranscribeConfirmDialog(
    title: String,
    estimate: String?,
    isFirstRun: Boolean = false,
    longCallLine: String? = null,
    /** Battery notice + remember checkbox. */
    showsBatteryNotice: Boolean = true,
    onDismiss: () -> Unit,
    onConfirm: (rememberChoice: Boolean) -> Unit,
) {
    // Starts unchecked each time the dialog enters composition, and lives here so the confirm
    // button can pass it to onConfirm.
    var rememberChoice by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(Icons.Default.Info, contentDescription = null)
        },
        title = {
            val titleRes = when {
                // isFirstRun takes precedence over a known estimate, and the first-run title takes
                // no argument, so the estimate is not shown then.
                isFirstRun -> R.string.transcribe_confirm_title_first_run
                estimate != null -> R.string.transcribe_confirm_title
                else -> R.string.transcribe_confirm_title_unknown
            }
            Text(
                if (isFirstRun) stringResource(titleRes)
                else if (estimate != null) stringResource(titleRes, estimate)
                else stringResource(titleRes),
            )
        },
        text = {
            Column {
                // The long-call heads-up, when there is one.
                if (longCallLine != null) {
                    // The bottom gap only separates this line from the battery notice, so it is
                    // dropped when the notice is hidden.
                    Text(longCallLine, modifier = Modifier.padding(bottom = if (showsBatteryNotice) 12.dp else 0.dp))
                }
                if (showsBatteryNotice) {
                    BatteryNotice(title, rememberChoice) { rememberChoice = it }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(rememberChoice) }) {
                Text(stringResource(R.string.action_transcribe_send))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        },
    )
}

@Composable
private fun BatteryNotice(
    title: String,
    dontAskAgain: Boolean,
    onDontAskAgain: (Boolean) -> Unit,
) {
    Column {
        Text(stringResource(R.string.transcribe_confirm_message, title))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .toggleable(
                    value = dontAskAgain,
                    role = Role.Checkbox,
                    onValueChange = onDontAskAgain,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null callback leaves taps to the Row's toggleable, so the whole row is one click
            // target and a tap on the box toggles once.
            Checkbox(checked = dontAskAgain, onCheckedChange = null)
            Text(
                stringResource(R.string.transcribe_confirm_dont_ask),
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
