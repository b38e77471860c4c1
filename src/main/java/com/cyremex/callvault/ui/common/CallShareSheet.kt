/*
 * Shows a bottom sheet that keeps the ticked share parts as local state, seeded from CallSharePlan
 * and seeded again whenever calls or start change. Each row adds its part to the set or removes
 * it, and the button hands the set to onShare. The text-part hint and the note about calls that
 * lack a part are recomputed from the ticks on every recomposition. Dismissing calls onDismiss,
 * and nothing is shared.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.share.CallSharePlan
import com.cyremex.callvault.data.share.ShareableCall
import com.cyremex.callvault.data.share.SharePart

/**
 * Asks what to send of [calls]: the recording, the transcript, the summary, each offered only
 * when some call has it ([CallSharePlan.available]) and [start] ticked first. The text parts go
 * as files next to a recording, or as the message text without one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallShareSheet(
    calls: List<ShareableCall>,
    start: SharePart,
    onShare: (Set<SharePart>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on calls, so the offered parts are worked out once per list of calls rather than on
    // every recomposition.
    val available = remember(calls) { CallSharePlan.available(calls) }
    // Keyed on both calls and start, so a new list or a new start part throws away the user's
    // ticks and seeds them again. Plain remember keeps them across recompositions only.
    var ticks by remember(calls, start) { mutableStateOf(CallSharePlan.initialTicks(start, available)) }
    // Read from the current ticks, so ticking or unticking a part can switch the hint shown under
    // every text row.
    val asFiles = CallSharePlan.asFiles(ticks)
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // An empty calls list gets the plural title, as does any count other than one.
            Text(
                stringResource(if (calls.size == 1) R.string.share_sheet_title_one else R.string.share_sheet_title_many),
                style = MaterialTheme.typography.titleMedium,
            )
            // Rows follow the declaration order of SharePart.entries; a part that is not available
            // gets no row at all.
            for (part in SharePart.entries.filter { it in available }) {
                // The recording row has its own hint. Every other part shares the one chosen by
                // asFiles.
                val hint = when (part) {
                    SharePart.RECORDING -> stringResource(R.string.share_part_recording_hint)
                    else -> stringResource(if (asFiles) R.string.share_part_text_file_hint else R.string.share_part_text_message_hint)
                }
                // This when has no else branch, so a new SharePart entry will not compile until it
                // is given a title here.
                val title = when (part) {
                    SharePart.RECORDING -> stringResource(R.string.share_part_recording)
                    SharePart.TRANSCRIPT -> stringResource(R.string.share_part_transcript)
                    SharePart.SUMMARY -> stringResource(R.string.share_part_summary)
                }
                // The whole row is the toggle, so a tap on the title or the hint flips the part.
                // Set plus and minus make a repeated tick a no-op.
                Row(
                    modifier = Modifier.fillMaxWidth().toggleable(
                        value = part in ticks,
                        role = Role.Checkbox,
                        onValueChange = { on -> ticks = if (on) ticks + part else ticks - part },
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With onCheckedChange null the box takes no clicks of its own, so the row's
                    // toggle is the only handler and a tap never toggles twice.
                    Checkbox(checked = part in ticks, onCheckedChange = null)
                    Column(Modifier.padding(start = 8.dp)) {
                        Text(title)
                        Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // Calls that lack a ticked part are sent without it.
            val missing = calls.count { call -> ticks.any { !call.has(it) } }
            // Shown only when several calls are shared. For example, with 3 calls, the transcript
            // ticked and one call without a transcript, missing is 1, which picks the singular
            // text. A single call that lacks a part gets no note.
            if (missing > 0 && calls.size > 1) {
                Text(
                    stringResource(if (missing == 1) R.string.share_part_missing_one else R.string.share_part_missing_many),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Disabled while nothing is ticked, so this button never passes an empty set. It does
            // not call onDismiss, so closing the sheet after sharing is up to the caller.
            Button(
                onClick = { onShare(ticks) },
                enabled = ticks.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.share_sheet_button)) }
            Spacer(Modifier.height(24.dp))
        }
    }
}
