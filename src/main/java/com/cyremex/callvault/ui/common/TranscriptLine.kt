package com.cyremex.callvault.ui.common

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry

/**
 * One line of a transcript: its start time, the [speaker] when known, and the text. The line
 * being played ([isActive]) is highlighted. A tap runs [onSeek] (when set, to play from the
 * line); a long press runs [onCopy]. Web addresses in the text are links.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TranscriptLine(
    segment: TranscriptSegmentEntry,
    speaker: String?,
    isActive: Boolean,
    onSeek: (() -> Unit)?,
    onCopy: () -> Unit,
) {
    val highlight = if (isActive) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f) else Color.Transparent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(highlight)
            .combinedClickable(
                onClick = { onSeek?.invoke() },
                onLongClick = onCopy,
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
        Text(
            text = TranscriptTimestamp.format(segment.startMs.toInt()),
            style = MaterialTheme.typography.labelMedium,
            color = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 2.dp),
        )
        Spacer(Modifier.width(12.dp))
        Column {
            if (speaker != null) {
                Text(
                    text = speaker,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // A web address in the line is a link that opens it.
            Text(
                text = linkifyUrls(segment.text.trim(), MaterialTheme.colorScheme.primary),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
