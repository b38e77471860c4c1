package com.cyremex.callvault.transcription

/**
 * Turns the engine's own measure of itself into the one number a user reads as "how far along is this".
 *
 * The engine's reported ratio rules whenever it is ahead, and elapsed time against the estimate only
 * extends it: up to the estimate the time-based figure rises linearly to [AT_ESTIMATE], past it it creeps
 * toward [PREDICTION_CEILING] without reaching it. Only a reported 100 shows as done.
 *
 * The result never drops below the [previous] value passed in; resetting to 0 for a new run is up to the
 * caller.
 */
object TranscriptionProgress {

    /** The highest figure shown before the engine reports completion. */
    private const val PREDICTION_CEILING = 95

    /** The time-based figure reached exactly at the estimate. */
    private const val AT_ESTIMATE = 90

    /** Rate at which the figure approaches the ceiling once past the estimate. */
    private const val CREEP = 1.5

    /** Opening value once work has begun — the floor of "not idle". */
    private const val STARTED = 1

    /**
     * [reportedPercent] is the engine's own 0–100. [elapsedMs]/[estimatedMs] is time the engine has had
     * to work. [previous] is the value returned last call; passing it makes the result monotonic without
     * this needing to be stateful.
     */
    fun display(reportedPercent: Int, elapsedMs: Long, estimatedMs: Long, previous: Int): Int {
        val real = reportedPercent.coerceIn(0, 100)
        // Returned before the cap, so only an exact 100 escapes PREDICTION_CEILING.
        if (real >= 100) return 100
        // A zero or negative estimate gives no time-based progress; only reported and previous
        // values move the figure.
        val ratio = if (estimatedMs <= 0L) 0.0 else elapsedMs.toDouble() / estimatedMs
        val byTime = if (ratio <= 1.0) {
            (AT_ESTIMATE.toDouble() * ratio).toInt()
        } else {
            // Example: ratio 1 gives 90; ratio 2 gives 90 + (5 × (1 − e^−1.5)).toInt() = 90 + 3 =
            // 93.
            AT_ESTIMATE + ((PREDICTION_CEILING - AT_ESTIMATE) *
                (1 - kotlin.math.exp(-(ratio - 1.0) * CREEP))).toInt()
        }
        // The cap also applies to the engine's own figure: a reported 99 shows as 95.
        return maxOf(real, byTime, previous, STARTED).coerceAtMost(PREDICTION_CEILING)
    }
}
