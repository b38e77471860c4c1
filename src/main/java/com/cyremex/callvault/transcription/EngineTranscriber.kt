/*
 * Implements Transcriber by passing each transcription request straight to TranscriptionEngine
 * with the same arguments.
 */
package com.cyremex.callvault.transcription

import android.content.Context
import android.net.Uri
import com.cyremex.callvault.server.speakers.OfflineSpeakerLabeller

/**
 * Transcriber that delegates to TranscriptionEngine.
 */
object EngineTranscriber : Transcriber {
    /**
     * Settings are passed before the labeller because that is the order
     * TranscriptionEngine.transcribe takes them; the return type comes from that call.
     */
    override suspend fun transcribe(
        context: Context,
        uri: Uri,
        name: String,
        tag: String?,
        language: String?,
        labeller: OfflineSpeakerLabeller?,
        settings: DecodeSettings,
    ) = TranscriptionEngine.transcribe(context, uri, name, tag, language, settings, labeller)
}
