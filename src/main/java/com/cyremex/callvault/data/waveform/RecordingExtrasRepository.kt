package com.cyremex.callvault.data.waveform

import android.content.Context
import android.net.Uri
import com.cyremex.callvault.data.transcripts.db.RecordingNoteDao
import com.cyremex.callvault.data.transcripts.db.RecordingNoteEntry
import com.cyremex.callvault.data.transcripts.db.RecordingWaveformEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.transcription.AudioDecoder
import com.cyremex.callvault.utils.AppLogger

/**
 * The extras kept per recording in [TranscriptDatabase]: its note, and the waveform peaks drawn
 * ahead of playback. Failures are logged, never thrown.
 */
object RecordingExtrasRepository {

    private const val TAG = "CV:RecordingExtras"

    private fun dao(context: Context): RecordingNoteDao = TranscriptDatabase.get(context).noteDao()

    /**
     * Decode the whole recording at [uri] and store its [Waveform.BUCKETS] peaks under
     * [displayName], replacing any drawn before.
     */
    suspend fun precomputeWaveform(context: Context, displayName: String, uri: Uri) {
        runCatching {
            val audio = AudioDecoder.decodeRange(
                context = context,
                uri = uri,
                startMs = 0L,
                endMs = Long.MAX_VALUE,
                onSamples = null,
                shouldStop = { false },
            ).audio
            val peaks = Waveform.reduce(audio, Waveform.BUCKETS)
            dao(context).upsertWaveform(RecordingWaveformEntry(displayName, Waveform.encode(peaks), System.currentTimeMillis()))
        }.onFailure { e -> AppLogger.w(TAG, "Could not draw the waveform of '$displayName': ${e.message}") }
    }

    /** Save [text] as the recording's note; a blank text removes the note. */
    suspend fun saveNote(context: Context, displayName: String, text: String) {
        runCatching {
            if (text.isBlank()) {
                dao(context).deleteFor(displayName)
            } else {
                dao(context).upsert(RecordingNoteEntry(displayName, text, System.currentTimeMillis()))
            }
        }.onFailure { e -> AppLogger.w(TAG, "Could not save the note of '$displayName': ${e.message}") }
    }
}
