package com.cyremex.callvault.transcription

import com.cyremex.callvault.data.transcripts.SpeakerTurnsRepository
import com.cyremex.callvault.server.speakers.OfflineSpeakerLabeller
import com.cyremex.callvault.utils.AppLogger

/**
 * Reads the labeller's speaker turns and stores them. A failure is logged and
 * returned rather than thrown, so it only loses the labels.
 */
internal suspend fun labelSpeakers(
    labeller: OfflineSpeakerLabeller,
    runner: TranscriptionRunner,
    displayName: String,
): Result<Boolean> {
    // finish, separation and storing all run inside this block, so a throw from any of them
    // becomes a failed Result.
    val result = runCatching {
        val turns = labeller.finish()
        val label = labeller.separation()
        AppLogger.i(
            "CV:TranscriptionRunner",
            "Speaker channels read as $label; ${turns.size} turn(s)",
        )
        // Its Boolean is the success value the caller receives.
        SpeakerTurnsRepository.storeFromRecording(runner.context, displayName, turns)
    }
    result.onFailure { AppLogger.w("CV:TranscriptionRunner", "Speaker labels skipped: ${it.message}") }
    return result
}
