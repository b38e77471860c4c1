package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.cyremex.callvault.R
import com.cyremex.callvault.data.clips.ClipRange
import kotlin.math.abs
import kotlin.math.max

/** Width of each bar's slot, in dp. */
private const val MIN_BAR_SLOT_DP = 5

/**
 * Step applied by each TalkBack nudge action, one second either way.
 */
private const val NUDGE_MS = 1_000L

/**
 * Draggable clip-range waveform for the trim sheet.
 *
 *   - The clip region is drawn brighter; the rest is dimmed.
 *   - Two handles drag the clip's start/end. Start and end are independent, so a drag only
 *     moves the handle nearest the touch point at drag-start.
 *   - Released near a [flags] marker (on-screen, within a small dp threshold) snaps the
 *     handle onto that flag.
 *   - A tap jumps the nearest handle to that point.
 *   - TalkBack users get real custom actions ("Start handle: earlier/later") as the
 *     gesture-free fallback.
 *
 * The waveform shows a window over the recording (see [ClipView]); past three minutes a
 * spine below it shows the whole call with the window and the clip marked on it.
 */
@Composable
fun ClipRangeWaveform(
    peaks: FloatArray,
    durationMs: Long,
    range: ClipRange,
    flags: List<Long>,
    playheadMs: Long?,
    onRangeChange: (ClipRange) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val colors = MaterialTheme.colorScheme
    val snapThresholdPx = with(density) { SnapThreshold.toPx() }

    // Holds the edge being dragged, or null when idle; it also stops re-centring while set.
    val which = remember { mutableStateOf<ClipEdge?>(null) }
    val latestOnRangeChange = rememberUpdatedState(onRangeChange)

    // The visible window over the recording. It re-centres on the clip whenever the clip or
    // the duration changes, but not mid-drag.
    val view = remember { mutableStateOf(ClipView.around(range, durationMs)) }
    // Keyed on which.value so the window re-centres the moment a drag ends (which goes back to
    // null), but never while a handle is held; moving it mid-drag would change the x-to-ms mapping
    // under the finger.
    LaunchedEffect(range, durationMs, which.value) {
        if (which.value == null) view.value = ClipView.around(range, durationMs)
    }
    // The gesture blocks are keyed only on durationMs, so they keep running across recompositions;
    // these holders let them read the current range and window without restarting the detectors.
    val rangeNow = rememberUpdatedState(range)
    // msAt and snapped read the window through this holder for the same reason.
    val viewNow = rememberUpdatedState(view.value)
    // snapped reads the flags through this holder for the same reason.
    val flagsNow = rememberUpdatedState(flags)

    val startContentDescription = stringResource(R.string.share_clip_handle_start, ClipRange.clock(range.startMs))
    val endContentDescription = stringResource(R.string.share_clip_handle_end, ClipRange.clock(range.endMs))
    val nudgeEarlier = stringResource(R.string.share_clip_nudge_earlier)
    val nudgeLater = stringResource(R.string.share_clip_nudge_later)

    /** x px → ms, over the visible window. */
    fun msAt(x: Float, width: Float): Long {
        // A zero-width layout or an empty recording maps every x to 0 ms rather than dividing by
        // zero.
        if (width <= 0f || durationMs <= 0) return 0L
        val frac = (x / width).coerceIn(0f, 1f)
        // For example, a window starting at 60_000 ms and 30_000 ms long, touched at x = 150 of
        // 300 px, gives 60_000 + 0.5 × 30_000 = 75_000 ms.
        return viewNow.value.startMs + (frac * viewNow.value.lengthMs).toLong()
    }

    /**
     * If [ms] lands within [snapThresholdPx] of a [flags] entry (measured in screen
     * pixels, not ms — so the snap feels the same distance across zoom levels and
     * screen sizes), return that flag's time.
     */
    fun snapped(ms: Long, width: Float): Long {
        val nearest = flagsNow.value.minByOrNull { abs(it - ms) } ?: return ms
        // The ms gap is turned into on-screen pixels: a flag 2_000 ms away in a 60_000 ms window
        // 1_200 px wide sits 40 px off, too far for a 12 dp snap at typical densities.
        val nearestPx = (abs(nearest - ms).toFloat() / viewNow.value.lengthMs) * width
        return if (nearestPx <= snapThresholdPx) nearest else ms
    }

    fun setStart(ms: Long) = latestOnRangeChange.value(rangeNow.value.withStart(ms, durationMs))
    fun setEnd(ms: Long) = latestOnRangeChange.value(rangeNow.value.withEnd(ms, durationMs))
    fun move(edge: ClipEdge, ms: Long) = if (edge == ClipEdge.START) setStart(ms) else setEnd(ms)

    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(WaveformHeight)
                .semantics(mergeDescendants = false) {
                    // Both handle times are read together as the box's description; the custom
                    // actions below give non-gesture control.
                    contentDescription = "$startContentDescription. $endContentDescription"
                    customActions = listOf(
                        androidx.compose.ui.semantics.CustomAccessibilityAction(
                            label = "$startContentDescription: $nudgeEarlier",
                        ) { move(ClipEdge.START, rangeNow.value.startMs - NUDGE_MS); true },
                        androidx.compose.ui.semantics.CustomAccessibilityAction(
                            label = "$startContentDescription: $nudgeLater",
                        ) { move(ClipEdge.START, rangeNow.value.startMs + NUDGE_MS); true },
                        androidx.compose.ui.semantics.CustomAccessibilityAction(
                            label = "$endContentDescription: $nudgeEarlier",
                        ) { move(ClipEdge.END, rangeNow.value.endMs - NUDGE_MS); true },
                        androidx.compose.ui.semantics.CustomAccessibilityAction(
                            label = "$endContentDescription: $nudgeLater",
                        ) { move(ClipEdge.END, rangeNow.value.endMs + NUDGE_MS); true },
                    )
                }
                .pointerInput(durationMs) {
                    // Drag the handle nearest the touch point at drag-start; it follows the
                    // finger and snaps to a nearby flag on release.
                    detectDragGestures(
                        onDragStart = { start ->
                            val ms = msAt(start.x, size.width.toFloat())
                            which.value =
                                if (abs(ms - rangeNow.value.startMs) <= abs(ms - rangeNow.value.endMs)) {
                                    ClipEdge.START
                                } else {
                                    ClipEdge.END
                                }
                        },
                        onDrag = { change, _ ->
                            change.consume()
                            which.value?.let { move(it, msAt(change.position.x, size.width.toFloat())) }
                        },
                        onDragEnd = {
                            which.value?.let { edge ->
                                val width = size.width.toFloat()
                                // Snaps the handle's stored position after the last drag update,
                                // not the raw finger position, so it uses the value the range
                                // actually accepted.
                                val raw = if (edge == ClipEdge.START) rangeNow.value.startMs else rangeNow.value.endMs
                                move(edge, snapped(raw, width))
                            }
                            which.value = null
                        },
                        onDragCancel = { which.value = null },
                    )
                }
                .pointerInput(durationMs) {
                    // A separate pointerInput, so taps and drags are detected independently on the
                    // same area.
                    detectTapGestures { tap ->
                        val width = size.width.toFloat()
                        // The tap is snapped before the nearest edge is chosen, so the edge is
                        // judged against the flag time it will land on.
                        val ms = snapped(msAt(tap.x, width), width)
                        val nearestEdge =
                            if (abs(ms - rangeNow.value.startMs) <= abs(ms - rangeNow.value.endMs)) {
                                ClipEdge.START
                            } else {
                                ClipEdge.END
                            }
                        // As in a drag, a tap equally far from both handles moves the start.
                        move(nearestEdge, ms)
                    }
                },
        ) {
            Canvas(modifier = Modifier.fillMaxWidth().height(WaveformHeight)) {
                val w = size.width
                val h = size.height
                val viewedMs = view.value.lengthMs.toFloat()

                fun xOf(ms: Long) = ((ms - view.value.startMs).toFloat() / viewedMs) * w

                // Faint band marking the clip region behind the bars.
                val startX = xOf(range.startMs).coerceIn(0f, w)
                val endX = xOf(range.endMs).coerceIn(0f, w)
                // At least 1 px wide, so a zero-length clip still shows a visible band.
                drawRoundRect(
                    color = colors.primaryContainer.copy(alpha = 0.55f),
                    topLeft = Offset(startX, 0f),
                    size = androidx.compose.ui.geometry.Size(max(1f, endX - startX), h),
                    cornerRadius = CornerRadius(6.dp.toPx()),
                )

                if (peaks.isNotEmpty()) {
                    val barSlotPx = BarSlot.toPx()
                    // For example, 300 px at 10 px per slot gives 30 bars; the count never drops
                    // below one.
                    val bars = (w / barSlotPx).toInt().coerceAtLeast(1)
                    val barW = max(1f, barSlotPx * 0.6f)
                    // Each bar reads the peak of the sliver of the call it stands for,
                    // indexed over the whole call.
                    val recordingMs = max(durationMs, 1L).toFloat()
                    for (i in 0 until bars) {
                        val sliverMs = view.value.startMs + ((i + 0.5f) / bars) * viewedMs
                        // peaks covers the whole call, so each bar maps its time back onto the
                        // full array: with 600 peaks over a 600_000 ms call, 75_000 ms reads index
                        // 75. Clamping keeps the last bar in bounds.
                        val peak = peaks[
                            ((sliverMs / recordingMs) * peaks.size)
                                .toInt()
                                .coerceIn(0, peaks.size - 1),
                        ]
                        // Bars keep a 2 dp minimum so silence stays visible, and leave 12 dp of
                        // headroom for flag ticks and the knobs.
                        val barH = max(2.dp.toPx(), peak.coerceIn(0f, 1f) * (h - 12.dp.toPx()))
                        val x = (i * (w / bars)) + ((w / bars) - barW) / 2f
                        // A bar is lit by its centre, so one straddling a handle is either wholly
                        // lit or wholly dim.
                        val inRange = x + barW / 2f in startX..endX
                        drawRoundRect(
                            color = if (inRange) colors.primary else colors.primary.copy(alpha = 0.22f),
                            topLeft = Offset(x, (h - barH) / 2f),
                            size = androidx.compose.ui.geometry.Size(barW, barH),
                            cornerRadius = CornerRadius(barW / 2f),
                        )
                    }
                } else {
                    // No decoded waveform: a flat centre line instead of bars.
                    drawRect(
                        color = colors.primary.copy(alpha = 0.22f),
                        topLeft = Offset(0f, h / 2f - 1.dp.toPx()),
                        size = androidx.compose.ui.geometry.Size(w, 2.dp.toPx()),
                    )
                }

                // Only the flags the user can see earn a tick.
                flags
                    .filter { it in view.value.startMs..view.value.endMs }
                    .forEach { flag ->
                        val fx = xOf(flag)
                        val half = 5.dp.toPx()
                        val tick = Path().apply {
                            moveTo(fx - half, 0f)
                            lineTo(fx + half, 0f)
                            // Ticks are downward triangles 10 dp wide and 8 dp tall hanging from
                            // the top edge.
                            lineTo(fx, half * 1.6f)
                            close()
                        }
                        drawPath(path = tick, color = colors.tertiary)
                    }

                // A playhead line under the handles.
                if (playheadMs != null && playheadMs in view.value.startMs..view.value.endMs) {
                    drawRect(
                        color = colors.onSurface,
                        topLeft = Offset(xOf(playheadMs) - 0.5.dp.toPx(), 0f),
                        size = androidx.compose.ui.geometry.Size(1.dp.toPx(), h),
                    )
                }

                // Two handles — bright 3dp stroke + a knob, so drag targets read obviously.
                for (edgeX in listOf(startX, endX)) {
                    // Handles are drawn last so they sit over the bars, flags and playhead.
                    val stroke = 3.dp.toPx()
                    drawRoundRect(
                        color = colors.primary,
                        topLeft = Offset(edgeX - stroke / 2f, 0f),
                        size = androidx.compose.ui.geometry.Size(stroke, h),
                        cornerRadius = CornerRadius(stroke),
                    )
                    drawCircle(
                        color = colors.primary,
                        radius = 8.dp.toPx(),
                        center = Offset(edgeX, h - 8.dp.toPx()),
                    )
                }
            }
        }

        // Anything past three minutes earns a spine: one strip that always spans the whole
        // call, with the clip marked on it and the window shown as a band.
        if (durationMs > 180_000L) {
            // This spine only appears when durationMs is over 180_000, so total below is never
            // zero.
            val spineHeight = 6.dp
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .height(spineHeight),
            ) {
                val w = size.width
                val h = size.height
                val corner = CornerRadius(h / 2f)
                val total = durationMs.toFloat()
                // The whole call, faintly.
                drawRoundRect(color = colors.outlineVariant, size = size, cornerRadius = corner)
                // The window we're looking at.
                drawRoundRect(
                    color = colors.primaryContainer.copy(alpha = 0.55f),
                    topLeft = Offset((view.value.startMs / total) * w, 0f),
                    size = androidx.compose.ui.geometry.Size(
                        max(2.dp.toPx(), (view.value.lengthMs / total) * w),
                        h,
                    ),
                    cornerRadius = corner,
                )
                // The clip itself, on top.
                drawRoundRect(
                    color = colors.primary,
                    topLeft = Offset((range.startMs / total) * w, 0f),
                    size = androidx.compose.ui.geometry.Size(
                        max(3.dp.toPx(), (range.lengthMs / total) * w),
                        h,
                    ),
                    cornerRadius = corner,
                )
            }
        }
    }
}

private val WaveformHeight = 96.dp

private val SnapThreshold = 12.dp

/**
 * Each slot is this wide; a bar fills 60% of it and the rest is the gap.
 */
private val BarSlot = MIN_BAR_SLOT_DP.dp
