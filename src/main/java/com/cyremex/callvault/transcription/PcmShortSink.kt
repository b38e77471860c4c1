/*
 * Collects decoded 16-bit samples into a growable ShortArray. Companion helpers size the first
 * allocation from a media duration and measure a decode window's span. Callers read array only up
 * to size.
 */
package com.cyremex.callvault.transcription

import java.nio.ByteBuffer
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Append-only 16-bit PCM accumulator for transcription decoders.
 */
class PcmShortSink(initialCapacity: Int) {

    var array: ShortArray = ShortArray(initialCapacity.coerceAtLeast(1))
        private set
    var size: Int = 0
        private set

    fun append(buffer: ByteBuffer, byteCount: Int) {
        val samples = byteCount / 2
        // An odd trailing byte is dropped, and zero or negative counts change nothing.
        if (samples <= 0) return
        ensureCapacity(size + samples)
        buffer.asShortBuffer().get(array, size, samples)
        size += samples
    }

    private fun ensureCapacity(needed: Int) {
        if (needed <= array.size) return
        // Grows by half, e.g. 64 to 96, or straight to needed if that is larger.
        val grown = (array.size + (array.size shr 1)).coerceAtLeast(needed)
        array = array.copyOf(grown)
    }

    companion object {
        private const val DEFAULT_CAPACITY = 64 * 1024
        private const val HEADROOM = 1.02
        private const val MAX_CAPACITY = 691_200_000

        // Extra span added when decoding starts after a seek.
        private const val SEEK_RUN_UP_US = 2_000_000L

        fun capacityFor(durationUs: Long, sampleRate: Int, channels: Int): Int {
            if (durationUs <= 0 || sampleRate <= 0 || channels <= 0) return DEFAULT_CAPACITY
            // Example: 60 s at 16000 Hz mono gives 979,200 samples, then clamped between the
            // default and maximum.
            val samples = durationUs / 1_000_000.0 * sampleRate * channels * HEADROOM
            return samples.toLong().coerceIn(DEFAULT_CAPACITY.toLong(), MAX_CAPACITY.toLong()).toInt()
        }

        /**
         * The declared duration is the fallback end bound when no trim is set.
         */
        fun spanUs(
            declaredUs: Long,
            fromUs: Long = 0L,
            toUs: Long = Long.MAX_VALUE,
        ): Long {
            val from = fromUs.coerceAtLeast(0L)
            var end = declaredUs
            // With no positive declared duration, a set toUs alone becomes the end.
            if (toUs != Long.MAX_VALUE) end = if (end > 0) minOf(toUs, end) else toUs
            if (end <= from) return 0L
            val window = end - from
            // Example: declared 10 s, from 3 s gives 7 s plus 2 s run-up.
            return window + if (from > 0L) SEEK_RUN_UP_US else 0L
        }
    }
}
