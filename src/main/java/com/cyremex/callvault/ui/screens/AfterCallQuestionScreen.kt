package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R

/**
 * The keep-or-delete pop-up shown over other apps after a call: the question, the call it is
 * about ([subtitle]), and Keep / Delete, with a way to decide later. While [isWorking] the answer
 * is being applied, so the buttons are disabled and a spinner shows.
 */
@Composable
fun AfterCallQuestionScreen(
    subtitle: String,
    isWorking: Boolean,
    onKeep: () -> Unit,
    onDelete: () -> Unit,
    onDecideLater: () -> Unit,
) {
    Surface(
        // The overlay window fills the screen; the card keeps its own height within it.
        modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(16.dp),
        shape = MaterialTheme.shapes.extraLarge,
        tonalElevation = 6.dp,
        shadowElevation = 6.dp,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.after_call_popup_title),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (isWorking) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
                TextButton(onClick = onDecideLater, enabled = !isWorking) {
                    Text(stringResource(R.string.general_close))
                }
                OutlinedButton(onClick = onDelete, enabled = !isWorking) {
                    Text(stringResource(R.string.after_call_delete))
                }
                Button(onClick = onKeep, enabled = !isWorking) {
                    Text(stringResource(R.string.after_call_keep))
                }
            }
        }
    }
}
