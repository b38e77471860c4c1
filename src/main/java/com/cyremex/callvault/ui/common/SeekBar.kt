package com.cyremex.callvault.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R

/**
 * A custom, accessible seek bar drawn as a rounded track with a filled portion up to the current
 * position.
 *
 * Tapping anywhere on the track moves the thumb to that point; dragging scrubs it. Each new position
 * is reported through [onSeek] as a millisecond offset.
 *
 * Accessibility:
 *  - The bar is [focusable].
 *  - `progressBarRangeInfo` exposes the current position and total in milliseconds, and
 *    [setProgress][androidx.compose.ui.semantics.SemanticsPropertyReceiver.setProgress] lets
 *    assistive technologies seek through standard accessibility actions while the bar is enabled;
 *    otherwise it is marked disabled.
 *  - The spoken value tracks a settled position rather than the live one — see
 *    [rememberSpokenPositionMs].
 */
@Composable
fun SeekBar(
    positionMs: Int,
    durationMs: Int,
    onSeek: (positionMs: Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A zero or negative duration becomes 1 so the division and the gesture math never divide by
    // zero.
    val safeDuration = durationMs.takeIf { it > 0 } ?: 1
    // Example: 45_000 of 90_000 gives 0.5. A position past the end, or a negative one, is clamped
    // to a full or empty fill.
    val progress = (positionMs.toFloat() / safeDuration.toFloat()).coerceIn(0f, 1f)
    // Stays 0 until the first layout. Gesture handlers skip seeking while it is 0, since dividing
    // by it would not give a usable fraction.
    var widthPx by remember { mutableStateOf(0) }
    val positionLabel = stringResource(R.string.home_player_seek)

    // The announced position comes from the settled value rather than the live one.
    val spokenMs = rememberSpokenPositionMs(positionMs)
    // The elapsed part uses the settled position, while the total uses the raw durationMs rather
    // than safeDuration.
    val positionDescription = stringResource(
        R.string.home_player_position_of,
        TranscriptTimestamp.format(spokenMs),
        TranscriptTimestamp.format(durationMs),
    )
    // Fraction ↔ millisecond mapping lives in SeekSemantics; the range and the setProgress target
    // are both in milliseconds.
    val progressDescription: SemanticsPropertyReceiver.() -> Unit =
        remember(positionLabel, positionDescription, spokenMs, safeDuration, durationMs, enabled, onSeek) {
            {
                contentDescription = positionLabel
                stateDescription = positionDescription
                // Current is clamped to 0..safeDuration, and rangeEndMs(durationMs) yields that
                // same bound, so current always lies inside the range.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = spokenMs.coerceIn(0, safeDuration).toFloat(),
                    range = 0f..SeekSemantics.rangeEndMs(durationMs),
                )
                if (enabled) {
                    // Returning true reports the action as handled. The target is in milliseconds,
                    // and positionFor rounds and clamps it.
                    setProgress { target: Float ->
                        onSeek(SeekSemantics.positionFor(target, durationMs))
                        true
                    }
                } else {
                    // A disabled bar exposes no setProgress action, so assistive technologies
                    // cannot seek it.
                    disabled()
                }
            }
        }

    Box(
        modifier = modifier
            .height(28.dp)
            .focusable()
            .semantics(properties = progressDescription)
            .onSizeChanged { widthPx = it.width }
            .pointerInput(enabled) {
                // Keying on enabled restarts this block when the flag changes. A disabled bar
                // installs no tap detector.
                if (!enabled) return@pointerInput
                detectTapGestures { offset ->
                    if (widthPx > 0) {
                        val fraction = (offset.x / widthPx).coerceIn(0f, 1f)
                        // Example: a tap at 150px on a 300px bar with 90_000 ms gives 45_000.
                        // toInt truncates toward zero.
                        onSeek((fraction * safeDuration).toInt())
                    }
                }
            }
            .pointerInput(enabled) {
                if (!enabled) return@pointerInput
                // Each drag change is consumed after seeking, so other pointer handlers see it as
                // already used.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        if (widthPx > 0) {
                            // Seeks to the press point at drag start, before any horizontal
                            // movement is reported.
                            val fraction = (offset.x / widthPx).coerceIn(0f, 1f)
                            onSeek((fraction * safeDuration).toInt())
                        }
                    },
                    onHorizontalDrag = { change, _ ->
                        if (widthPx > 0) {
                            val fraction = (change.position.x / widthPx).coerceIn(0f, 1f)
                            onSeek((fraction * safeDuration).toInt())
                        }
                        change.consume()
                    },
                )
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // Track (unplayed portion).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.outlineVariant),
        )
        // Filled portion up to the current position: primary when enabled, a faded on-surface
        // variant otherwise.
        val fillColor = if (enabled) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
        }
        // fillMaxWidth takes the clamped fraction, so progress 0 draws no fill and 1 fills the
        // track.
        Box(
            modifier = Modifier
                .fillMaxWidth(progress)
                .height(8.dp)
                .clip(CircleShape)
                .background(fillColor),
        )
    }
}
