package com.cyremex.callvault.system.interop

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.SpeakerNames
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.transcripts.SpeakerTurnsRepository
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.export.ExportLabels
import com.cyremex.callvault.data.transcripts.export.TranscriptExport
import com.cyremex.callvault.data.transcripts.export.TranscriptFormat
import com.cyremex.callvault.system.storage.StorageRouter
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.flow.first

/** The transcript text file kept beside a recording when the setting is on. */
object TranscriptSidecar {

    private const val TAG = "CV:TranscriptSidecar"

    /** `call.ogg` gives `call.md`. */
    fun sidecarNameFor(name: String): String = name.substringBeforeLast('.') + ".md"

    /**
     * Writes the finished transcript of [name] as Markdown into the recording folder, replacing an
     * older file of the same name, and routes it to Drive as the details file is. Nothing is
     * written while the setting is off or no folder is set; a failure is logged.
     */
    suspend fun writeIfEnabled(context: Context, name: String) {
        val prefs = AppPreferences(context)
        val folderUri = prefs.recordingFolderUri
        if (folderUri == null || !prefs.isWriteTranscriptSidecarEnabled) return
        runCatching {
            val transcript = TranscriptDatabase.get(context).transcriptDao().observe(name).first() ?: error("no transcript")
            val parsed = RecordingsRepository.parseName(name)
            val title = parsed.contactName ?: parsed.number ?: name.substringBeforeLast('.')
            val names = SpeakerNames(
                SpeakerTurnsRepository.trustedMap(context), context.getString(R.string.transcript_speaker_you), title,
                context.getString(R.string.transcript_speaker_a), context.getString(R.string.transcript_speaker_b),
            )
            val text = TranscriptExport.render(
                TranscriptFormat.MARKDOWN, title, labels(context), transcript = transcript, speakerName = names::of,
            )
            val folder = DocumentFile.fromTreeUri(context, folderUri) ?: error("folder unreadable")
            val fileName = sidecarNameFor(name)
            folder.findFile(fileName)?.delete()
            val file = folder.createFile(TranscriptFormat.MARKDOWN.mimeType, fileName) ?: error("could not create $fileName")
            context.contentResolver.openOutputStream(file.uri, "w")?.use { it.write(text.toByteArray()) }
                ?: error("could not open $fileName")
            StorageRouter.routeSidecar(context, name, fileName, TranscriptFormat.MARKDOWN.mimeType)
        }.onFailure { AppLogger.w(TAG, "Could not write the transcript file: ${it.message}") }
    }

    /** The headings of the file, as `rememberExportLabels` resolves them for a saved transcript. */
    private fun labels(context: Context) = ExportLabels(
        summaryTitle = context.getString(R.string.summary_card_title),
        playbackNoteTitle = context.getString(R.string.playback_note_title),
        transcriptHeading = context.getString(R.string.export_heading_transcript),
        keyPoints = context.getString(R.string.summary_card_key_points),
        decisions = context.getString(R.string.summary_card_decisions),
        actionItems = context.getString(R.string.summary_card_actions),
        people = context.getString(R.string.summary_card_facts),
        language = context.getString(R.string.transcription_language_label),
        modelLabel = context.getString(R.string.transcription_model_label),
    )
}
