/*
 * Shows a modal for a mode switch in two phases, chosen only by whether result is null. While it
 * is null, the modal shows a spinner, a "switching to" title and working text. Once result is set,
 * it shows a verdict title with a check or warning icon, a body text and an OK button.
 * target.needsShizuku chooses between the Shizuku and standalone wording, and result.isReady()
 * chooses success or problem. The caller decides when result changes, and onDismiss is only
 * reached after a verdict.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.PrivilegedMode
import com.cyremex.callvault.server.ModeSwitchResult
import com.cyremex.callvault.ui.theme.LocalCvBrand

/**
 * Modal shown while a mode switch runs. Dismiss-proof while [result] is
 * null (working); once it carries a verdict, the user must acknowledge
 * before moving on.
 */
@Composable
fun ModeSwitchDialog(
    target: PrivilegedMode,
    result: ModeSwitchResult?,
    onDismiss: () -> Unit,
) {
    // Every branch below keys off this, so the caller must keep passing null until the switch has
    // finished.
    val working = result == null

    // Dropping the request while working keeps the dialog composed, because only the caller
    // removes it from composition.
    AlertDialog(
        onDismissRequest = { if (!working) onDismiss() },
        icon = if (working) {
            {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    strokeWidth = 3.dp,
                )
            }
        } else {
            // The verdict has no top icon slot, because its icon sits beside the title instead.
            null
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(
                        when {
                            // The working cases come first, so the later isReady checks only see a
                            // non-null result. For example, a target that needs Shizuku with a
                            // null result picks mode_switch_to_shizuku.
                            working && target.needsShizuku -> R.string.mode_switch_to_shizuku
                            working -> R.string.mode_switch_to_standalone
                            // Past tense only when the mode genuinely took;
                            // any other verdict reads as a problem.
                            result.isReady() && target.needsShizuku ->
                                R.string.mode_switch_done_shizuku
                            result.isReady() -> R.string.mode_switch_done_standalone
                            else -> R.string.mode_switch_problem_title
                        },
                    ),
                    modifier = Modifier.weight(1f, fill = false),
                )
                // This uses the same isReady test as the title, so a check mark always pairs with
                // a done title and a warning with the problem title.
                if (!working) {
                    Spacer(Modifier.width(6.dp))
                    Icon(
                        if (result.isReady()) Icons.Filled.CheckCircle else Icons.Filled.WarningAmber,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (result.isReady()) LocalCvBrand.current.success
                        else LocalCvBrand.current.warning,
                    )
                }
            }
        },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = when {
                        // A non-ready verdict takes its body from the result's own messageRes, so
                        // each outcome explains itself under the generic problem title.
                        result == null -> stringResource(R.string.mode_switch_working)
                        result.isReady() && target.needsShizuku ->
                            stringResource(R.string.mode_switch_ready_shizuku)
                        result.isReady() -> stringResource(R.string.mode_switch_ready_standalone)
                        else -> stringResource(result.messageRes)
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.width(4.dp))
            }
        },
        confirmButton = {
            if (!working) {
                // There is no button while working, which matches the ignored dismiss requests. OK
                // calls the same onDismiss as an outside dismiss.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) }
            }
        },
    )
}
