/*
 * Opens a two-channel MediaCodec audio encoder by trying a short list of bit rates in order. open
 * builds the list from the stereo floor and the codec's default rate, then configures a fresh
 * encoder at each rate using format. It returns the first encoder that configures and releases
 * each one that is refused. If every rate fails, it throws with the last configure failure as the
 * cause.
 */
package com.cyremex.callvault.server

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioCodec
import java.io.IOException

/**
 * An encoder that takes two channels, when the phone has one that does.
 */
internal object StereoEncoder {

    /**
     * Try the stereo floor, then the codec's own default, and stop at the first the encoder accepts.
     */
    @Throws(IOException::class)
    fun open(
        mime: String,
        sampleRate: Int,
        codec: ScrcpyAudioCodec,
        monoRate: Int,
        maxInputSize: Int,
        warn: (String) -> Unit,
    ): MediaCodec {
        // Example: AAC at a 40000 bps mono rate gives max(64000, 80000) = 80000.
        val floor = StereoBitRate.floorFor(codec, monoRate)
        // distinct drops the second rate when it equals the first, so that rate is not retried and
        // no fallback warning is logged for it.
        val attempts = buildList {
            add(EncoderLimits.resolveBitRate(mime, floor, sampleRate, StereoBitRate.STEREO))
            add(StereoBitRate.floorFor(codec, codec.defaultBitRate))
        }.distinct()

        var failure: Throwable? = null
        for (rate in attempts) {
            // A new encoder is created for each rate because a refused one is released before the
            // next try.
            val encoder = MediaCodec.createEncoderByType(mime)
            val configured = runCatching {
                encoder.configure(
                    format(mime, sampleRate, StereoBitRate.STEREO, rate, maxInputSize),
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE,
                )
            }
            if (configured.isSuccess) {
                // A warning is logged only when a fallback rate, not the first, was accepted.
                if (rate != attempts.first()) {
                    warn("Stereo encoder refused ${attempts.first()} bps; recording at $rate bps")
                }
                return encoder
            }
            runCatching { encoder.release() }
            // Only the last failure is kept and attached to the exception thrown below.
            failure = configured.exceptionOrNull()
        }
        throw IllegalStateException(
            "No stereo $mime encoder would configure at ${attempts.joinToString(" or ")} bps",
            failure,
        )
    }

    fun format(mime: String, sampleRate: Int, channels: Int, bitRate: Int, maxInputSize: Int): MediaFormat =
        MediaFormat.createAudioFormat(mime, sampleRate, channels).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
            // The AAC-LC profile is set only for AAC; other mime types get just the bit rate and
            // input size.
            if (mime == MediaFormat.MIMETYPE_AUDIO_AAC) {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            }
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize)
        }
}
