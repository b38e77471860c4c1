package com.cyremex.callvault.server

import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioCodec

/**
 * The arithmetic for running a lane in stereo.
 *
 * Kept here so the numbers can be reasoned about without a codec in the way.
 */
internal object StereoBitRate {

    const val MONO = 1
    const val STEREO = 2

    /** Minimum stereo bit rates per codec. */
    const val AAC_FLOOR = 64_000
    const val OPUS_FLOOR = 48_000

    /**
     * The channel count the encoder is actually handed.
     *
     * Stereo only when it was requested, the capture delivers two channels, and the encoder
     * check says it takes stereo; a failing check counts as no.
     */
    inline fun encodeChannels(
        requested: Boolean,
        captureChannels: Int,
        encoderTakesStereo: () -> Boolean,
    ): Int = if (requested && captureChannels == STEREO && runCatching(encoderTakesStereo).getOrDefault(false)) {
        // The encoder check runs only when the first two conditions hold. Any exception it throws
        // is swallowed and counts as mono.
        STEREO
    } else {
        MONO
    }

    /**
     * What to ask the encoder for: stereo gets the stereo floor, anything else the mono rate.
     */
    fun requestedRate(codec: ScrcpyAudioCodec, monoRate: Int, channels: Int): Int = when (channels) {
        // Any channel count other than STEREO keeps the mono rate unchanged.
        STEREO -> floorFor(codec, monoRate)
        else -> monoRate
    }

    /** Never below double the mono rate, and never below what the codec needs at two channels. */
    fun floorFor(codec: ScrcpyAudioCodec, monoRate: Int): Int {
        val codecFloor = when (codec) {
            ScrcpyAudioCodec.OPUS -> OPUS_FLOOR
            ScrcpyAudioCodec.AAC -> AAC_FLOOR
        }
        // With AAC, mono 24000 gives max(64000, 48000) = 64000, and mono 48000 gives 96000.
        return maxOf(codecFloor, monoRate * 2)
    }
}
