package com.cyremex.callvault.server.speakers

import kotlin.math.sqrt

/**
 * Accumulates, over a whole recording, how distinct its two channels are, frame by frame
 * (20 ms at 48 kHz, or [FRAME_SAMPLES] per channel whatever the rate).
 */
class StereoSeparationMeter {
    private var n = 0
    private var sumA = 0.0
    private var sumB = 0.0
    private var sumAA = 0.0
    private var sumBB = 0.0
    private var sumAB = 0.0
    private var voiced = 0
    private var dominant = 0

    /** Adds [length] interleaved samples of [pcm]; only 2-channel audio is measured. */
    fun accept(pcm: ShortArray, length: Int, channels: Int) {
        if (channels != 2) return
        val frames = length / 2
        var start = 0
        while (start + FRAME_SAMPLES <= frames) {
            val a = ChannelLevels.rms(pcm, start, FRAME_SAMPLES, 0)
            val b = ChannelLevels.rms(pcm, start, FRAME_SAMPLES, 1)
            n++
            sumA += a; sumB += b; sumAA += a * a; sumBB += b * b; sumAB += a * b
            if (a >= ChannelLevels.VOICE_RMS || b >= ChannelLevels.VOICE_RMS) {
                voiced++
                if (ChannelLevels.dominates(a, b) || ChannelLevels.dominates(b, a)) dominant++
            }
            start += FRAME_SAMPLES
        }
    }

    fun separation(): StereoSeparation {
        val correlation = if (n < 2) 1.0 else {
            val cov = sumAB - sumA * sumB / n
            val varA = sumAA - sumA * sumA / n
            val varB = sumBB - sumB * sumB / n
            if (varA <= 0.0 || varB <= 0.0) 1.0 else cov / sqrt(varA * varB)
        }
        val share = if (voiced == 0) 0.0 else dominant.toDouble() / voiced
        return StereoSeparation(correlation, share, voiced)
    }

    private companion object {
        const val FRAME_SAMPLES = 960
    }
}

/** Frame levels shared by the meter and the turn detector. */
internal object ChannelLevels {
    /** About -40 dBFS: quieter frames count as silence. */
    const val VOICE_RMS = 330.0

    /** One side counts as the speaker when it is 12 dB (4x) louder than the other. */
    private const val DOMINANCE = 4.0

    fun rms(pcm: ShortArray, startFrame: Int, frames: Int, channel: Int): Double {
        var sum = 0.0
        for (i in startFrame until startFrame + frames) {
            val v = pcm[2 * i + channel].toDouble()
            sum += v * v
        }
        return sqrt(sum / frames)
    }

    fun dominates(louder: Double, other: Double): Boolean = louder >= VOICE_RMS && louder >= other * DOMINANCE
}
