/*
 * Computes seek targets and playback speed steps from the values passed in, holding no state
 * between calls.
 */
package com.cyremex.callvault.ui.viewmodels

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Pure helpers for the player's transport controls.
object PlaybackControls {

        /**
         * Ten seconds, in the same millisecond unit skipTo uses for position and duration.
         */
        const val SKIP_MS: Int = 10_000

    // Fixed speed steps — not free values.
    val SPEEDS: List<Float> = listOf(1.0f, 1.25f, 1.5f, 2.0f)

    // Skip by deltaMs, clamped to [0, durationMs] so a skip can never seek before
    // the start or past the end. A duration of 0 or less clamps everything to 0.
    fun skipTo(position: Int, deltaMs: Int, durationMs: Int): Int =
        (position + deltaMs).coerceIn(0, durationMs.coerceAtLeast(0))

    fun nextSpeed(current: Float): Float {
        // indexOf uses exact float equality. Example: 2.0f sits at index 3, so (3 + 1) % 4 gives 0
        // and the speed returns to 1.0f.
        val i = SPEEDS.indexOf(current)
        // Unknown (not one of ours) → first speed. Known → next, wrapping.
        return if (i < 0) SPEEDS.first() else SPEEDS[(i + 1) % SPEEDS.size]
    }
}
