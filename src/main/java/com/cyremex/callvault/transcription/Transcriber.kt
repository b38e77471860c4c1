package com.cyremex.callvault.transcription

import android.content.Context
import android.net.Uri
import com.cyremex.callvault.server.speakers.OfflineSpeakerLabeller

/**
 * Engine that turns a recording into transcript segments.
 */
fun interface Transcriber {
    /**
     * Suspending, so it must be called from a coroutine; the language, prompt and labeller may be null.
     */
    suspend fun transcribe(
        context: Context,
        uri: Uri,
        modelPath: String,
        language: String?,
        prompt: String?,
        speakers: OfflineSpeakerLabeller?,
        settings: DecodeSettings,
    ): List<TranscriptSegment>
}
