package com.cyremex.callvault.services.recording

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaRecorder

/**
 * Snapshots the AudioManager signals around a VoIP call: the audio mode,
 * the active `VOICE_COMMUNICATION` players and their kinds, and the active
 * `VOICE_COMMUNICATION` recorders.
 */
object VoipEndProbe {

    /**
     * Being a data class, equality covers all four fields, and isWorthLogging relies on that to
     * detect a change.
     */
    data class Snapshot(
        val mode: Int,
        val voiceCallPlayers: Int,
        val playerKinds: List<String>,
        val voiceCommRecorders: Int,
    )

    fun capture(audioManager: AudioManager): Snapshot {
        // `runCatching` keeps diagnostics from destabilising the call path.
        val playbacks = runCatching { audioManager.activePlaybackConfigurations }
            .getOrDefault(emptyList())
        /**
         * A failing query counts as no active configurations, so its count reads zero.
         */
        val recordings = runCatching { audioManager.activeRecordingConfigurations }
            .getOrDefault(emptyList())
        /**
         * playerKinds is sorted, so the order in which players are reported never makes two
         * snapshots differ.
         */
        return Snapshot(
            mode = audioManager.mode,
            voiceCallPlayers = playbacks.count {
                it.audioAttributes.usage == AudioAttributes.USAGE_VOICE_COMMUNICATION
            },
            playerKinds = playbacks.map {
                "${it.audioAttributes.usage}:${it.audioAttributes.contentType}"
            }.sorted(),
            voiceCommRecorders = recordings.count {
                it.clientAudioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION
            },
        )
    }

    fun describe(s: Snapshot): String {
        // With no players the brackets are left out, giving "players=0"; two kinds give "players=2
        // [a,b]".
        val players = if (s.playerKinds.isEmpty()) ""
            else s.playerKinds.joinToString(",", " [", "]")
        return "mode=${modeName(s.mode)} vcPlay=${s.voiceCallPlayers} " +
                "players=${s.playerKinds.size}$players " +
                "vcRec=${s.voiceCommRecorders}"
    }

    /**
     * Unlisted modes fall back to the raw value, so 42 prints "mode42".
     */
    fun modeName(mode: Int): String = when (mode) {
        AudioManager.MODE_NORMAL -> "NORMAL"
        AudioManager.MODE_RINGTONE -> "RINGTONE"
        AudioManager.MODE_IN_CALL -> "IN_CALL"
        AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
        AudioManager.MODE_CALL_SCREENING -> "CALL_SCREENING"
        else -> "mode$mode"
    }

    /**
     * Only the derived signals held by the snapshot participate in change
     * detection.
     */
    fun isWorthLogging(previous: Snapshot?, current: Snapshot): Boolean = previous != current
}
