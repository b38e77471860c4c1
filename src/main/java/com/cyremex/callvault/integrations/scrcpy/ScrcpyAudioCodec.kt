package com.cyremex.callvault.integrations.scrcpy

import android.media.MediaFormat
import androidx.annotation.StringRes
import com.cyremex.callvault.R

/**
 * The audio codecs the capture server can encode to, as passed to it (`audio_codec=`).
 *
 * [cliKey] is the server's own name for the codec and the value stored in the `audioCodec`
 * setting; [codecId] is the 4-byte id the server sends at the head of its audio stream;
 * [defaultBitRate] is the server's default rate for the codec, in bps.
 */
enum class ScrcpyAudioCodec(
    val cliKey: String,
    @StringRes val titleResId: Int,
    val defaultBitRate: Int,
    val mimeType: String,
    val codecId: Int,
) {
    OPUS("opus", R.string.audio_codec_opus, 128_000, MediaFormat.MIMETYPE_AUDIO_OPUS, 0x6f707573),
    AAC("aac", R.string.audio_codec_aac, 128_000, MediaFormat.MIMETYPE_AUDIO_AAC, 0x00616163),
    ;

    /** The type of the file a recording in this codec is saved as: Opus in Ogg, AAC in MP4. */
    val fileMimeType: String
        get() = when (this) {
            OPUS -> "audio/ogg"
            AAC -> "audio/mp4"
        }

    companion object {
        /** The codec stored under [key], or [OPUS] for an unknown key. */
        fun fromKey(key: String?): ScrcpyAudioCodec =
            entries.firstOrNull { it.cliKey.equals(key, ignoreCase = true) } ?: OPUS

        /** The codec whose stream id is [id], or null. */
        fun fromCodecId(id: Int): ScrcpyAudioCodec? = entries.firstOrNull { it.codecId == id }
    }
}

/** The bit rates offered for a recording, in bps; 24 kbps is the recommended one. */
val AUDIO_BIT_RATE_OPTIONS: List<Int> = listOf(16_000, 24_000, 32_000, 48_000, 64_000, 96_000, 128_000)
