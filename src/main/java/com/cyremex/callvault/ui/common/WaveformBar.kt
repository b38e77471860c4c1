package com.cyremex.callvault.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

// Share of each slot's width taken by the bar. 0.6 of the slot width leaves
// visible gaps between bars so they read as distinct strands rather than a
// solid wall. The remaining 0.4 is split equally as the inter-bar gap.
private const val BAR_FILL = 0.6f

// Minimum bar height for true-silence columns. Without a floor, a silence
// column with peak=0 would render as a 0-px line, breaking the
// "every strand visible" invariant.
private const val MIN_BAR_PX = 2f

private val HEIGHT = 64.dp

/**
 * Bar-style call-recording waveform: each [peaks] sample is drawn as a
 * **discrete rounded pill** centered horizontally within its 1/N column. The
 * `BAR_FILL=0.6` ratio + `MIN_BAR_PX=2` floor mean:
 *   - every strand is a separate visible element (no continuous wall);
 *   - true-silence columns still render at least 2 px (so "every frame
 *     shows a strand" stays true even for dead-air);
 *   - the played/unplayed color split is per-strand, not a smooth fill.
 */
@Composable
fun WaveformBar(
    peaks: FloatArray,
    progress: Float,
    onSeekTo: (Float) -> Unit,
    modifier: Modifier = Modifier,
    stateText: String? = null,
    // Progress value exposed to accessibility services; the drawn bars use
    // [progress].
    spokenProgress: Float = progress,
) {
    val playedColor = MaterialTheme.colorScheme.primary
    // Unplayed strands use the same hue at 22% alpha.
    val unplayedColor = playedColor.copy(alpha = 0.22f)
    // The pointerInput blocks are keyed on Unit and never restart, so they read the latest
    // callback through this state instead of capturing the first one.
    val currentOnSeekTo by rememberUpdatedState(onSeekTo)
    // Accessibility: the bar's label is the seek string, and the
    // stateDescription carries the progress phrase supplied by the caller.
    val seekLabel = stringResource(R.string.home_player_seek)
    val bar = modifier
        .fillMaxWidth()
        .height(HEIGHT)
        // Focusable so the bar is a discrete a11y element that TalkBack can
        // attach to — not a pure paint surface.
        .focusable()
        // Exposes contentDescription + stateDescription + progress range +
        // setProgress, so the bar is TalkBack-actionable.
        .semantics {
            contentDescription = seekLabel
            // With no stateText, no stateDescription is set.
            if (stateText != null) {
                stateDescription = stateText
            }
            // The announced current value follows spokenProgress.
            progressBarRangeInfo = ProgressBarRangeInfo(
                SeekSemantics.fractionFor(spokenProgress),
                0f..1f,
            )
            // setProgress drives the seek to the requested target. Return
            // true to consume the action.
            setProgress { target ->
                currentOnSeekTo(SeekSemantics.fractionFor(target))
                true
            }
        }
        // Tap to seek (seek-on-tap).
        .pointerInput(Unit) {
            // Tap seeks to the touch's share of the width, e.g. x=150 on a 300 px bar seeks to
            // 0.5.
            detectTapGestures { offset ->
                currentOnSeekTo((offset.x / size.width).coerceIn(0f, 1f))
            }
        }
        // Drag to scrub (playhead goes to the finger).
        .pointerInput(Unit) {
            // Dragging past either edge gives x below 0 or above the width; the clamp pins the
            // seek to 0 or 1. Size is read per event, so resizes are honored.
            detectHorizontalDragGestures { change, _ ->
                currentOnSeekTo((change.position.x / size.width).coerceIn(0f, 1f))
            }
        }

    Box(modifier = bar, contentAlignment = Alignment.Center) {
        if (peaks.isEmpty()) {
            Canvas(modifier = Modifier.fillMaxWidth().height(HEIGHT)) {
                // With no peaks, a single 2 px line spans the width so the seek track stays
                // visible.
                drawRoundedBar(0f, size.height / 2f - 1f, size.width, 2f, unplayedColor)
            }
        } else {
            Canvas(modifier = Modifier.fillMaxWidth().height(HEIGHT)) {
                val slotWidth = size.width / peaks.size
                // The 1 px floor keeps bars drawable when there are very many peaks; 300 px over
                // 100 peaks gives slot 3 and bar 1.8.
                val barWidth = max(1f, BAR_FILL * slotWidth)
                // Played count is round(N × clamped progress): with 100 peaks and progress 0.456,
                // bars 0–45 are played. Clamping keeps out-of-range progress from coloring past
                // either end.
                val playedIndex = (peaks.size * progress.coerceIn(0f, 1f)).roundToInt()
                val midY = size.height / 2f
                peaks.forEachIndexed { i, peak ->
                    // MIN_BAR_PX floor keeps true-silence columns visible as
                    // strands.
                    val barHeight = max(MIN_BAR_PX, peak * size.height)
                    // Centers the bar in its slot: slot 10 px and bar 6 px gives left = 10i + 2.
                    val left = i * slotWidth + (slotWidth - barWidth) / 2f
                    val top = midY - barHeight / 2f
                    val color = if (i < playedIndex) playedColor else unplayedColor
                    drawRoundedBar(left, top, barWidth, barHeight, color)
                }
            }
        }
    }
}

/**
 * Draw one discrete strand pill into the canvas. The radius matches half
 * the bar width so every bar's left + right edge is fully rounded.
 */
private fun DrawScope.drawRoundedBar(
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    color: Color,
) {
    drawRoundRect(
        color = color,
        topLeft = Offset(left, top),
        size = Size(width, height),
        cornerRadius = CornerRadius(width / 2f),
    )
}
