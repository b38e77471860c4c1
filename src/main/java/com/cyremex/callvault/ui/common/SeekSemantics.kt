package com.cyremex.callvault.ui.common

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Pure, framework-free math behind [SeekBar]'s accessibility range info and set-progress action.
 *
 * The range exposes a millisecond extent and the set-progress action maps back to that same
 * extent, so an accessibility seek issued at millisecond X lands on millisecond X (clamped).
 */
object SeekSemantics {

    /** Settle interval for the spoken (announced) position. */
    const val SPOKEN_SETTLE_MS: Long = 1_500L

    /** A live position that moves more than this many ms from the previous one counts as a jump. */
    const val SPOKEN_JUMP_MS: Int = 2_500

    /**
     * Once the live position is at least this far from the spoken value it replaces it regardless,
     * so a jump reached by successive sub-[SPOKEN_JUMP_MS] steps still re-syncs.
     */
    const val SPOKEN_STEP_MS: Int = 30_000

    /**
     * How the spoken (announced) position advances once the live position changes: keep the spoken
     * value for small steps, take the live position on a jump or once it drifts too far.
     *
     * @param spokenMs  milliseconds last announced; [previousMs] the previous live position,
     *   [positionMs] the incoming live position.
     */
    fun spokenPositionAfter(spokenMs: Int, previousMs: Int, positionMs: Int): Int =
        if (abs(positionMs - previousMs) > SPOKEN_JUMP_MS || abs(positionMs - spokenMs) >= SPOKEN_STEP_MS) {
            // On a jump, e.g. previous 10_000 to live 20_000, or after drifting 30_000 ms from the
            // spoken value through small steps, the live position is taken.
            positionMs
        } else {
            // During ordinary playback steps, e.g. previous 11_000 to live 12_000 with spoken
            // 10_000, the announced value stays put.
            spokenMs
        }

    /**
     * Upper bound of the progress range, in milliseconds. Clamped to at least 1 so a zero-length
     * call never produces an empty range. Values in `0..rangeEnd` (as `Float`) are millisecond
     * targets.
     */
    fun rangeEndMs(durationMs: Int): Float = durationMs.coerceAtLeast(1).toFloat()

    /**
     * Converts an accessibility set-progress target (a millisecond [Float] in the range) back to an
     * absolute millisecond position, rounding to the nearest millisecond and clamping into
     * `0..durationMs`. NaN maps to 0.
     */
    fun positionFor(targetMs: Float, durationMs: Int): Int {
        // Checked first because roundToInt throws on NaN.
        if (targetMs.isNaN()) return 0
        // A negative duration makes the upper bound 0, so the range never inverts. Example:
        // 1234.6f with 1000 gives 1000.
        return targetMs.roundToInt().coerceIn(0, durationMs.coerceAtLeast(0))
    }

    /** Clamps [target] into `0f..1f`; NaN maps to 0. */
    fun fractionFor(target: Float): Float {
        // Checked first because coerceIn returns NaN unchanged, as every comparison with NaN is
        // false.
        if (target.isNaN()) return 0f
        return target.coerceIn(0f, 1f)
    }
}
