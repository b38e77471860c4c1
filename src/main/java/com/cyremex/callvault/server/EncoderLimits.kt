package com.cyremex.callvault.server

import android.media.MediaCodecList

/**
 * What the phone's encoders accept, read from [MediaCodecList].
 */
internal object EncoderLimits {

    /**
     * [bitRate] clamped into the range of the first encoder for [mime] that takes [sampleRate] and
     * [channels]; unchanged when no such encoder reports a range.
     */
    fun resolveBitRate(mime: String, bitRate: Int, sampleRate: Int, channels: Int): Int {
        val infos = runCatching { MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos }.getOrNull()
            ?: return bitRate
        for (info in infos) {
            if (!info.isEncoder) continue
            if (info.supportedTypes.none { it.equals(mime, ignoreCase = true) }) continue
            val audio = runCatching { info.getCapabilitiesForType(mime).audioCapabilities }.getOrNull() ?: continue
            if (!audio.isSampleRateSupported(sampleRate) || audio.maxInputChannelCount < channels) continue
            return audio.bitrateRange.clamp(bitRate)
        }
        return bitRate
    }
}
