/*
 * Draws a horizontal playback seek bar and turns taps, drags and accessibility actions into calls
 * to onSeek. ListSeekBar keeps the measured width and any in-progress drag position as local
 * state, and uses ListPlayback to map a touch x to milliseconds and a position to a fill fraction.
 * While a drag is in progress the drag value replaces positionMs, onPreview receives each value,
 * and TimeBubble floats the formatted time above the thumb. onSeek fires once when the drag ends,
 * but immediately on a tap.
 */
package com.cyremex.callvault.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Dimensions and alpha used to draw [ListSeekBar]. */
private const val HALO_ALPHA = 0.22f
private val TOUCH_HEIGHT = 44.dp
private val TRACK_HEIGHT = 4.dp
private val THUMB_RADIUS = 7.dp
private val THUMB_RADIUS_DRAGGING = 10.dp
private val HALO_RADIUS = 18.dp
private val BUBBLE_GAP = 14.dp

/**
 * A seekable progress bar drawn on a canvas. Tapping seeks directly; dragging previews the
 * position (with a time bubble above the thumb) and seeks when the drag ends.
 */
@Composable
internal fun ListSeekBar(
    positionMs: Int,
    durationMs: Int,
    label: String,
    stateText: String,
    onSeek: (Int) -> Unit,
    onPreview: (Int?) -> Unit,
    formatTime: (Int) -> String,
    modifier: Modifier = Modifier,
) {
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    var widthPx by remember { mutableIntStateOf(0) }
    var dragMs by remember { mutableStateOf<Int?>(null) }

    // The pointerInput blocks are keyed on Unit, so they start once and are not restarted. Reading
    // duration and callbacks through these holders keeps them current instead of holding the first
    // composition's values.
    val durationState = rememberUpdatedState(durationMs)
    val seekState = rememberUpdatedState(onSeek)
    val previewState = rememberUpdatedState(onPreview)

    // A non-null dragMs means a drag is active, and it overrides the playback position for drawing
    // and for the bubble text.
    val shownMs = dragMs ?: positionMs
    val frameMs = rememberSpokenPositionMs(positionMs)
    val fraction = ListPlayback.fraction(shownMs, durationMs)
    val isDragging = dragMs != null

    // Updates the local drag state and the caller together so both see the same preview; null ends
    // the preview.
    fun previewAt(ms: Int?) {
        dragMs = ms
        previewState.value(ms)
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(TOUCH_HEIGHT)
            .onSizeChanged { widthPx = it.width }
            .pointerInput(Unit) {
                // A tap seeks straight away, with no preview and no bubble.
                detectTapGestures { pos ->
                    seekState.value(ListPlayback.positionAt(pos.x, widthPx, durationState.value, rtl))
                }
            }
            .pointerInput(Unit) {
                // onDragEnd must read dragMs before previewAt(null) clears it, or the final
                // position would be lost. A cancelled drag only clears the preview and never
                // seeks. Each move consumes its change so other pointer handlers see it as
                // handled.
                detectHorizontalDragGestures(
                    onDragStart = { pos ->
                        previewAt(ListPlayback.positionAt(pos.x, widthPx, durationState.value, rtl))
                    },
                    onDragEnd = {
                        dragMs?.let { seekState.value(it) }
                        previewAt(null)
                    },
                    onDragCancel = { previewAt(null) },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        previewAt(ListPlayback.positionAt(change.position.x, widthPx, durationState.value, rtl))
                    },
                )
            }
            .focusable()
            .semantics {
                contentDescription = label
                stateDescription = stateText
                // The range end is kept at least 1, so a zero duration still gives a non-empty
                // range.
                progressBarRangeInfo = ProgressBarRangeInfo(frameMs.toFloat(), 0f..durationMs.coerceAtLeast(1).toFloat())
                // Accessibility seeks are rounded and clamped to the current duration. For
                // example, a target of 12345.6 with a 10000 ms duration seeks to 10000. The action
                // always reports that it was handled.
                setProgress { target ->
                    seekState.value(target.roundToInt().coerceIn(0, durationState.value))
                    true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        val track = MaterialTheme.colorScheme.outlineVariant
        val progress = MaterialTheme.colorScheme.primary
        Canvas(modifier = Modifier.fillMaxSize()) {
            val y = size.height / 2
            // In RTL the fill starts at the right edge, so thumbX = width × (1 − fraction). For
            // example, a width of 200 and a fraction of 0.25 put the thumb at 150.
            val trackStart = if (rtl) size.width else 0f
            val trackEnd = if (rtl) 0f else size.width
            val thumbX = trackStart + (trackEnd - trackStart) * fraction
            val stroke = TRACK_HEIGHT.toPx()
            drawLine(track, Offset(trackStart, y), Offset(trackEnd, y), stroke, StrokeCap.Round)
            drawLine(progress, Offset(trackStart, y), Offset(thumbX, y), stroke, StrokeCap.Round)
            // The halo is drawn before the thumb so that the solid thumb sits on top of it.
            if (isDragging) drawCircle(progress.copy(alpha = HALO_ALPHA), HALO_RADIUS.toPx(), Offset(thumbX, y))
            drawCircle(progress, (if (isDragging) THUMB_RADIUS_DRAGGING else THUMB_RADIUS).toPx(), Offset(thumbX, y))
        }
        if (isDragging) {
            // The bubble measures from the left edge, so RTL flips the fraction to match the
            // thumb's x.
            TimeBubble(formatTime(shownMs), if (rtl) 1f - fraction else fraction, widthPx)
        }
    }
}

/**
 * Shows [text] above the bar, centered on [fraction] of [widthPx] and clamped to stay within the
 * bar's width. Takes no space in the layout.
 */
@Composable
private fun TimeBubble(text: String, fraction: Float, widthPx: Int) {
    val style = MaterialTheme.typography.labelMedium
    val textColor = MaterialTheme.colorScheme.onPrimary
    Text(
        text = text,
        modifier = Modifier
            .layout { measurable, constraints ->
                val bubble = measurable.measure(constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity))
                // Reporting a 0×0 size keeps the bubble from taking space or pushing the bar.
                layout(0, 0) {
                    // For example, with widthPx 300, fraction 0.95 and a bubble 60 wide, the
                    // center gives 285 − 30 = 255. The clamp then limits this to 300 − 60 = 240,
                    // so the bubble's right edge stays on the bar.
                    val centerX = (widthPx * fraction).roundToInt() - bubble.width / 2
                    val clampedX = centerX.coerceIn(0, (widthPx - bubble.width).coerceAtLeast(0))
                    // The zero-sized node sits at the center of the bar; shift back to its left edge.
                    bubble.place(clampedX - widthPx / 2, -bubble.height - BUBBLE_GAP.roundToPx())
                }
            }
            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        style = style,
        color = textColor,
    )
}
