package com.cyremex.callvault.data.waveform

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Peak-envelope waveform for a recording, reduced to a fixed bucket count so the painted
 * strip is resolution-independent: one float per bucket, the loudest magnitude in that slice of
 * the audio, all in `0f..1f`.
 *
 * Peak (not RMS) data keeps loud speech | quiet pauses | more speech visible after
 * downsampling — averaging would wash the pauses out.
 */
object Waveform {
    /** Default bucket count. */
    const val BUCKETS = 240

    /** Streaming peak accumulator: timed chunks in, a bucketed envelope out. */
    class PeakAccumulator(private val buckets: Int, private val totalMs: Long) {
        private val out = FloatArray(buckets.coerceAtLeast(0))

        /**
         * Fold one chunk ([length] samples starting [startMs] into the track at [sampleRateHz])
         * into the running per-bucket peaks — each sample updates the bucket its timestamp
         * falls in.
         */
        fun add(samples: FloatArray, length: Int, startMs: Long, sampleRateHz: Int) {
            // Non-positive rates or lengths would divide by zero below, so the chunk is ignored
            // and its buckets stay at zero.
            if (buckets <= 0 || totalMs <= 0 || sampleRateHz <= 0) return
            val msPerSample = 1000.0 / sampleRateHz
            val bucketsPerMs = buckets.toDouble() / totalMs
            for (i in 0 until length) {
                val ms = startMs + i * msPerSample
                // The timestamp picks the bucket. For example, with totalMs 1000 and 240 buckets,
                // a sample at 500 ms lands in bucket 120. Samples past totalMs are clamped into
                // the last bucket instead of indexing out of range.
                val b = (ms * bucketsPerMs).toInt().coerceIn(0, buckets - 1)
                val a = abs(samples[i])
                if (a > out[b]) out[b] = a
            }
        }

        /** The normalized peaks; empty when [buckets] was <= 0. */
        fun peaks(): FloatArray = FloatArray(out.size) { out[it].coerceIn(0f, 1f) }
    }

    /**
     * Reduce [samples] to `buckets` peaks normalized to `0f..1f`. Each bucket takes the max
     * |sample| over its slice; empty input yields an all-zero array of the requested length,
     * a non-positive [buckets] yields an empty array.
     */
    fun reduce(samples: FloatArray, buckets: Int): FloatArray {
        if (buckets <= 0) return FloatArray(0)
        val out = FloatArray(buckets)
        if (samples.isEmpty()) return out
        val step = samples.size.toDouble() / buckets
        for (b in 0 until buckets) {
            val from = (b * step).toInt().coerceIn(0, samples.lastIndex)
            // The lower bound makes every bucket read at least one sample when buckets outnumber
            // samples. With 100 samples and 240 buckets, several buckets reuse the same sample.
            val to = ((b + 1) * step).toInt().coerceIn(from + 1, samples.size)
            var peak = 0f
            for (i in from until to) {
                val a = abs(samples[i])
                if (a > peak) peak = a
            }
            out[b] = peak.coerceIn(0f, 1f)
        }
        return out
    }

    /**
     * Encode peaks as a compact comma-joined 0..99 string.
     */
    fun encode(peaks: FloatArray): String = peaks.joinToString(",") { (it * 99).roundToInt().coerceIn(0, 99).toString() }

    /**
     * Decode an [encode]d string back to peaks in `0f..1f`. Returns an empty array for blank or
     * malformed input.
     */
    fun decode(encoded: String): FloatArray {
        if (encoded.isBlank()) return FloatArray(0)
        val parts = encoded.split(',')
        val out = FloatArray(parts.size)
        for (i in parts.indices) {
            // A single unparsable field discards the whole string rather than returning a shifted
            // or partial envelope.
            val v = parts[i].trim().toIntOrNull() ?: return FloatArray(0)
            // 99 decodes to 1f and 50 to about 0.505, so values round-trip only to 1/99 precision.
            out[i] = (v / 99f).coerceIn(0f, 1f)
        }
        return out
    }
}
