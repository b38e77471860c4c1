package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.clips.ClipRange

/**
 * Which slice of a recording is on screen. Anything short enough to show whole
 * is shown whole.
 *
 * @property startMs where the view begins, milliseconds into the audio.
 * @property endMs where it ends.
 */
data class ClipView(
    val startMs: Long,
    val endMs: Long,
) {
    /** How long the view spans, at least one millisecond. */
    val lengthMs: Long get() = (endMs - startMs).coerceAtLeast(1)

    companion object {
        /** At or under this the whole recording is shown. */
        const val WHOLE_UP_TO_MS = 3 * 60 * 1000L

        /** The narrowest view, so a tiny range is not zoomed past readability. */
        private const val MIN_VIEW_MS = 60 * 1000L

        /** How many times the marked range's length the view spans. */
        private const val CONTEXT_FACTOR = 3

        /**
         * The part of a [durationMs] recording to show for [range]: a view
         * [CONTEXT_FACTOR] times the range's length (at least [MIN_VIEW_MS], at most
         * the whole recording), centred on the range and shifted to stay inside the
         * recording. Recordings of [WHOLE_UP_TO_MS] or less are shown whole.
         */
        fun around(range: ClipRange, durationMs: Long): ClipView {
            // Coerced to at least 1 so a zero-length recording still gets a non-empty view.
            if (durationMs <= WHOLE_UP_TO_MS) return ClipView(0, durationMs.coerceAtLeast(1))
            // Coercing is safe because durationMs exceeds WHOLE_UP_TO_MS, which exceeds
            // MIN_VIEW_MS. A 10 s range triples to 30 s, then rises to 60 s.
            val span = (range.lengthMs * CONTEXT_FACTOR)
                .coerceIn(MIN_VIEW_MS, durationMs)
            val start = (range.startMs + range.endMs) / 2 - span / 2
            // For a 0–10 s range in a 10-minute recording, the start is 5 000 - 30 000 = -25 000,
            // clamped to 0, so the view is 0–60 000.
            val clamped = start.coerceIn(0, durationMs - span)
            return ClipView(clamped, clamped + span)
        }
    }
}
