package com.cyremex.callvault.integrations.scrcpy

import androidx.annotation.StringRes
import com.cyremex.callvault.R

/**
 * The audio sources the capture server can record from (`audio_source=`).
 *
 * [minApi] and [maxApi] bound the Android versions on which a source works; a null [maxApi] means
 * no upper bound. Debug-only sources are kept out of the settings list.
 */
enum class ScrcpyAudioSource(
    val cliKey: String,
    @StringRes val titleResId: Int,
    @StringRes val descriptionResId: Int,
    val minApi: Int,
    val maxApi: Int? = null,
    val isDebugOnly: Boolean = false,
) {
    OUTPUT("output", R.string.audio_source_output, R.string.audio_source_output_description, 30),
    PLAYBACK("playback", R.string.audio_source_playback, R.string.audio_source_playback_description, 33),
    MIC("mic", R.string.audio_source_mic, R.string.audio_source_mic_description, 30),
    MIC_UNPROCESSED(
        "mic-unprocessed",
        R.string.audio_source_mic_unprocessed,
        R.string.audio_source_mic_unprocessed_description,
        30,
    ),
    MIC_CAMCORDER(
        "mic-camcorder",
        R.string.audio_source_mic_camcorder,
        R.string.audio_source_mic_camcorder_description,
        30,
    ),
    MIC_VOICE_RECOGNITION(
        "mic-voice-recognition",
        R.string.audio_source_mic_voice_recognition,
        R.string.audio_source_mic_voice_recognition_description,
        30,
    ),
    VOICE_CALL("voice-call", R.string.audio_source_voice_call, R.string.audio_source_voice_call_description, 30),
    VOICE_CALL_UPLINK(
        "voice-call-uplink",
        R.string.audio_source_voice_call_uplink,
        R.string.audio_source_voice_call_uplink_description,
        30,
    ),
    VOICE_CALL_DOWNLINK(
        "voice-call-downlink",
        R.string.audio_source_voice_call_downlink,
        R.string.audio_source_voice_call_downlink_description,
        30,
    ),
    VOICE_COMM("voice-communication", R.string.audio_source_voice_comm, R.string.audio_source_voice_comm_description, 30),
    VOICE_PERFORMANCE(
        "voice-performance",
        R.string.audio_source_voice_performance,
        R.string.audio_source_voice_performance_description,
        30,
        isDebugOnly = true,
    ),
    ;

    companion object {
        /** The source stored under [key], or [VOICE_CALL] for an unknown key. */
        fun fromKey(key: String?): ScrcpyAudioSource = entries.firstOrNull { it.cliKey == key } ?: VOICE_CALL
    }
}
