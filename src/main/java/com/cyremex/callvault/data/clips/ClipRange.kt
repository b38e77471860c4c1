package com.cyremex.callvault.data.clips

import java.util.Locale

/**
 * The part of the call the user picked, in milliseconds on the CALL's clock
 * (0 = start of the recording).
 *
 * "From position" means a stretch of `FROM_POSITION_MS` starting where the
 * user is listening.
 *
 * The one rule enforced here: a range is always INSIDE the call and, when the
 * call is long enough, at least `MIN_MS` long.
 */
data class ClipRange(val startMs: Long, val endMs: Long) {

    val lengthMs: Long get() = endMs - startMs

    /**
     * Start can't pass endMs - MIN_MS, so moving the start never pushes the end.
     */
    fun withStart(ms: Long, durationMs: Long): ClipRange =
        of(ms.coerceAtMost(endMs - MIN_MS), endMs, durationMs)

    fun withEnd(ms: Long, durationMs: Long): ClipRange =
        of(startMs, ms.coerceAtLeast(startMs + MIN_MS), durationMs)

    companion object {
        const val MIN_MS: Long = 1_000L

        /** "Pick from this position": the length of the stretch. */
        const val FROM_POSITION_MS: Long = 30_000L

        /** Clamp a raw range to the call: inside it, and at least a second long. */
        fun of(startMs: Long, endMs: Long, durationMs: Long): ClipRange {
            val last = durationMs.coerceAtLeast(0L)
            // Too short to hold MIN_MS, so the whole call is the range even if under a second; a
            // negative duration gives 0..0.
            if (last <= MIN_MS) return ClipRange(0L, last)
            // Start stops at last - MIN_MS so a MIN_MS-long end still fits: duration 10_000, start
            // 9_800 gives 9_000..10_000.
            val start = startMs.coerceIn(0L, last - MIN_MS)
            val end = endMs.coerceIn(start + MIN_MS, last)
            return ClipRange(start, end)
        }

        /** The whole call. */
        fun whole(durationMs: Long): ClipRange = of(0L, durationMs, durationMs)

        /**
         * `FROM_POSITION_MS` from [positionMs] onward. Near the end of the call
         * the start moves back so the clip keeps its length instead of
         * collapsing to whatever happens to remain.
         */
        fun fromPosition(positionMs: Long, durationMs: Long): ClipRange {
            val end = (positionMs + FROM_POSITION_MS).coerceAtMost(durationMs)
            // Duration 60_000, position 50_000: end 60_000, start 30_000. Position 10_000:
            // 10_000..40_000, so the start never moves past the listening position.
            val start = (end - FROM_POSITION_MS).coerceAtMost(positionMs)
            return of(start, end, durationMs)
        }

        /** m:ss (or h:mm:ss for an hour or more). */
        fun clock(ms: Long): String {
            // Partial seconds are dropped: 3_725_400 ms gives "1:02:05". Locale.ROOT keeps ASCII
            // digits whatever the device locale.
            val totalSeconds = ms.coerceAtLeast(0L) / 1_000L
            val h = totalSeconds / 3_600L
            val m = (totalSeconds % 3_600L) / 60L
            val s = totalSeconds % 60L
            return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, s)
            else "%d:%02d".format(Locale.ROOT, m, s)
        }
    }
}
