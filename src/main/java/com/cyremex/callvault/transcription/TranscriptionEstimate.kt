package com.cyremex.callvault.transcription

/**
 * Learns how long a model actually takes on *this* device and uses that to predict the next run.
 *
 * Transcription time is treated as linear in audio length, so one number — processing time per audio
 * time, measured on a run that finished — predicts the next recording of any length. [measure] bills
 * each run at no less than [WHISPER_WINDOW_MS].
 *
 * [blend] keeps a weighted memory rather than overwriting it, so one slow run does not dominate the next
 * estimate, and implausible measurements are discarded.
 */
object TranscriptionEstimate {

    /**
     * Used until a run has been measured. Deliberately pessimistic: an estimate that turns out high is
     * corrected by measurement.
     */
    const val DEFAULT_RTF = 2.0

    /** The shortest duration a run is billed to — see [billableMs]. */
    const val WHISPER_WINDOW_MS = 30_000L

    /** Weight given to each new measurement: react to a changed device, don't forget the last run. */
    private const val SMOOTHING = 0.3

    /** Plausibility bounds for a real-time factor. */
    private val BELIEVABLE = 0.05..50.0

    /** Plausibility bounds for a model-load time. */
    private val BELIEVABLE_LOAD_MS = 200L..300_000L

    /** One run's worth of the learned state: what the model costs to load, and what it costs per audio second. */
    data class RunCost(val loadMs: Long, val rtf: Double)

    /**
     * The duration to bill a run to: the audio length, but never less than [WHISPER_WINDOW_MS], so a very
     * short recording does not inflate the measured ratio.
     */
    fun billableMs(audioMs: Long): Long = maxOf(audioMs, WHISPER_WINDOW_MS)

    /**
     * Work time per billable audio time, measured on a run that just finished, or null when there is no
     * audio. Plausibility is checked later, by [blend].
     */
    fun measure(audioMs: Long, workMs: Long): Double? {
        if (audioMs <= 0L) return null
        /**
         * Example: 10 s of audio taking 6 s is billed as 30 s, giving 6000 / 30000 = 0.2; 60 s
         * taking 30 s gives 0.5.
         */
        return workMs.toDouble() / billableMs(audioMs)
    }

    /**
     * Fold a new model-load measurement into the stored figure on the same [SMOOTHING] curve as [blend].
     * [fallback] is what the load costs before anything has been measured; it is used only when it lies
     * within the believable range, otherwise the range's lower bound is used.
     */
    fun blendLoadMs(stored: Long?, measured: Long?, fallback: Long): Long {
        val believed = measured?.takeIf { it in BELIEVABLE_LOAD_MS }
        // A fallback outside 200..300000 ms is replaced by 200.
        val base = fallback.takeIf { it in BELIEVABLE_LOAD_MS } ?: BELIEVABLE_LOAD_MS.first
        return when {
            // A missing or implausible measurement leaves the stored figure unchanged.
            believed == null -> stored ?: base
            // The first believable measurement replaces the fallback outright, without smoothing.
            stored == null -> believed
            else -> (stored * (1 - SMOOTHING) + believed * SMOOTHING).toLong()
        }
    }

    /**
     * Fold a new measurement into the stored one: mostly keep what we know, nudge by what we just saw.
     * [fallback] is what to assume when nothing has been measured yet. A non-believable measurement is
     * ignored.
     */
    fun blend(stored: Double?, measured: Double?, fallback: Double): Double {
        val believed = measured?.takeIf { it in BELIEVABLE }
        // A fallback outside 0.05..50 is replaced by DEFAULT_RTF.
        val base = fallback.takeIf { it in BELIEVABLE } ?: DEFAULT_RTF
        // Example: stored 2.0, measured 1.0 gives 2.0 × 0.7 + 1.0 × 0.3 = 1.7.
        return when {
            believed == null -> stored ?: base
            stored == null -> believed
            else -> stored * (1 - SMOOTHING) + believed * SMOOTHING
        }
    }

    /**
     * Predicted wall time for a recording of [audioMs]: the fixed load cost plus the processing time the
     * audio itself costs.
     */
    fun estimateMs(audioMs: Long, cost: RunCost): Long =
        cost.loadMs + (billableMs(audioMs) * cost.rtf).toLong()
}
