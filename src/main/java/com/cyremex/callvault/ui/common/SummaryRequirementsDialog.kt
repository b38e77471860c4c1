package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Schedule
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.summary.SummaryModel

/**
 * What on-device summaries need before [model] is fetched: its download size and working memory,
 * and what to expect. Continue calls [onAcknowledged] with whether "Don't ask again" is ticked;
 * Cancel, back and an outside tap call [onDismiss].
 */
@Composable
fun SummaryRequirementsDialog(
    model: SummaryModel,
    onDismiss: () -> Unit,
    onAcknowledged: (dontShowAgain: Boolean) -> Unit,
) {
    var dontAskAgain by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsSummaryRequirementsDialog.headingText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    stringResource(R.string.summary_requirements_title),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    // Decimal gigabytes, as the settings rows show them.
                    stringResource(
                        R.string.summary_requirements_body,
                        model.sizeBytes / 1_000_000_000f,
                        model.peakMemoryBytes / 1_000_000_000f,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
                RequirementLine(Icons.Filled.PhoneAndroid, stringResource(R.string.summary_requirements_phone))
                RequirementLine(Icons.Filled.Memory, stringResource(R.string.summary_requirements_memory))
                RequirementLine(Icons.Filled.Schedule, stringResource(R.string.summary_requirements_time))
                RequirementLine(Icons.Filled.Lock, stringResource(R.string.summary_requirements_private))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(
                            value = dontAskAgain,
                            role = Role.Checkbox,
                            onValueChange = { dontAskAgain = it },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = dontAskAgain, onCheckedChange = null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.summary_requirements_dont_ask))
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onAcknowledged(dontAskAgain) },
                content = ComposableSingletonsSummaryRequirementsDialog.continueText,
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                content = ComposableSingletonsSummaryRequirementsDialog.cancelText,
            )
        },
    )
}

/** One requirement: a small primary-tinted icon before its text. */
@Composable
private fun RequirementLine(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
