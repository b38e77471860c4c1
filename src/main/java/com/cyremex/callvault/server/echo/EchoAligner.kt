package com.cyremex.callvault.server.echo

/**
 * Lines the far (downlink) voice up with where it is heard again in the mic.
 *
 * Both sides arrive as chunks of 16-bit little-endian mono PCM at [sampleRate]. Once a window of
 * [WINDOW] samples of each side has gathered, [EchoLagEstimator] (PHAT) estimates how late the far
 * voice appears in the near one; a prominent estimate that agrees with the one before becomes the
 * delay applied to the far side from then on.
 */
internal class EchoAligner(private val sampleRate: Int = 48_000) {
    private val estimator = EchoLagEstimator(WINDOW, 0, MAX_LAG)
    private val nearWindow = DoubleArray(WINDOW)
    private val farWindow = DoubleArray(WINDOW)
    private var windowFill = 0

    /** Far samples seen so far, newest last, long enough to reach back [MAX_LAG] samples. */
    private val history = ShortArray(MAX_LAG + MAX_CHUNK)
    private var historyFill = 0
    private var historyHead = 0
    private var candidate: Int? = null

    /** The delay currently applied to the far side, in samples. */
    var appliedDelayFrames: Int = 0
        private set

    val appliedDelayMs: Double
        get() = appliedDelayFrames * 1000.0 / sampleRate

    /** The latest estimate, accepted or not; null until one was made. */
    var lastEstimate: EchoLagEstimator.Estimate? = null
        private set

    /**
     * Writes [far] delayed by [appliedDelayFrames] into [out] (same length as [far]), after
     * feeding both chunks to the estimator.
     */
    fun alignFar(near: ByteArray, far: ByteArray, out: ByteArray) {
        require(near.size == far.size && out.size >= far.size) { "near, far and out must be equally long" }
        val samples = far.size / 2
        require(samples <= MAX_CHUNK) { "chunk of $samples samples is too long" }
        for (i in 0 until samples) {
            val n = sampleAt(near, i)
            val f = sampleAt(far, i)
            push(f)
            nearWindow[windowFill] = n / 32768.0
            farWindow[windowFill] = f / 32768.0
            windowFill++
            if (windowFill == WINDOW) {
                estimate()
                windowFill = 0
            }
        }
        // The output is the far side as it was appliedDelayFrames samples ago; before enough
        // history exists the missing part is silence.
        for (i in 0 until samples) {
            val back = samples - i + appliedDelayFrames
            val value = if (back <= historyFill) history[Math.floorMod(historyHead - back, history.size)] else 0.toShort()
            out[2 * i] = (value.toInt() and 0xff).toByte()
            out[2 * i + 1] = (value.toInt() shr 8).toByte()
        }
    }

    private fun estimate() {
        val estimate = estimator.estimate(nearWindow, farWindow, MIN_FAR_RMS) ?: return
        lastEstimate = estimate
        if (estimate.prominence < MIN_PROMINENCE) return
        // Two agreeing estimates in a row move the delay, so one stray peak cannot.
        val previous = candidate
        candidate = estimate.lag
        if (previous != null && kotlin.math.abs(previous - estimate.lag) <= AGREE_SAMPLES) {
            appliedDelayFrames = estimate.lag
        }
    }

    private fun push(sample: Short) {
        history[historyHead] = sample
        historyHead = (historyHead + 1) % history.size
        if (historyFill < history.size) historyFill++
    }

    private fun sampleAt(pcm: ByteArray, i: Int): Short =
        ((pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8)).toShort()

    private companion object {
        /** 8192 samples per estimate (170 ms at 48 kHz); the estimator pads to twice that. */
        const val WINDOW = 8192

        /** Delays up to 4800 samples (100 ms at 48 kHz) are looked for. */
        const val MAX_LAG = 4800
        const val MAX_CHUNK = 8192
        const val MIN_FAR_RMS = 0.003
        const val MIN_PROMINENCE = 6.0
        const val AGREE_SAMPLES = 48
    }
}
