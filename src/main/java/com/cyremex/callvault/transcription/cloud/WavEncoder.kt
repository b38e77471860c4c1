package com.cyremex.callvault.transcription.cloud

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Turns 16-bit mono PCM into a WAV file an OpenAI-compatible endpoint will read.
 *
 * The header is written by hand.
 */
internal object WavEncoder {

    /** Size of the canonical 44-byte RIFF/WAVE header that precedes the PCM. */
    const val HEADER_BYTES = 44

    private const val CHANNELS = 1
    private const val BITS_PER_SAMPLE = 16
    private const val BYTES_PER_SAMPLE = BITS_PER_SAMPLE / 8
    /**
     * Format code 1 marks uncompressed PCM.
     */
    private const val PCM_FORMAT: Short = 1
    private const val FMT_CHUNK_BYTES = 16
    /** The default sample rate, 16 kHz. */
    const val SAMPLE_RATE = 16_000

    /** Encode [mono] (-1..1) as a WAV byte array at [sampleRate]. */
    fun encode(mono: FloatArray, sampleRate: Int = SAMPLE_RATE): ByteArray {
        val dataBytes = mono.size * BYTES_PER_SAMPLE
        val buf = ByteBuffer.allocate(HEADER_BYTES + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray(Charsets.US_ASCII))
        // RIFF size is the file length minus 8: one second at 16 kHz has 32,000 data bytes, giving
        // 32,036.
        buf.putInt(36 + dataBytes)
        buf.put("WAVE".toByteArray(Charsets.US_ASCII))
        buf.put("fmt ".toByteArray(Charsets.US_ASCII))
        buf.putInt(FMT_CHUNK_BYTES)
        buf.putShort(PCM_FORMAT)
        buf.putShort(CHANNELS.toShort())
        buf.putInt(sampleRate)
        // Byte rate: 16,000 × 1 × 2 = 32,000 per second.
        buf.putInt(sampleRate * CHANNELS * BYTES_PER_SAMPLE)
        buf.putShort((CHANNELS * BYTES_PER_SAMPLE).toShort())
        buf.putShort(BITS_PER_SAMPLE.toShort())
        buf.put("data".toByteArray(Charsets.US_ASCII))
        buf.putInt(dataBytes)
        for (sample in mono) {
            // Clamping stops out-of-range samples from wrapping; 1.0 gives 32767, -1.0 gives
            // -32767, and toInt truncates toward zero.
            val clamped = sample.coerceIn(-1f, 1f)
            buf.putShort((clamped * Short.MAX_VALUE).toInt().toShort())
        }
        return buf.array()
    }

    /** [seconds] of the same 16-bit mono/16 kHz format the encoder writes, as silence. */
    fun silence(seconds: Int = 1): ByteArray =
        encode(FloatArray(seconds * SAMPLE_RATE * CHANNELS), SAMPLE_RATE)
}
