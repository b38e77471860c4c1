package com.cyremex.callvault.ui.screens

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.cyremex.callvault.R
import com.cyremex.callvault.data.SpeakerNames
import com.cyremex.callvault.data.clips.ClipRange
import com.cyremex.callvault.data.share.CallSharePlan
import com.cyremex.callvault.data.share.ShareableCall
import com.cyremex.callvault.data.share.SharePart
import com.cyremex.callvault.data.transcripts.SpeakerTurnsRepository
import com.cyremex.callvault.data.transcripts.db.CallSummaryEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptWithSegments
import com.cyremex.callvault.data.transcripts.export.ExportLabels
import com.cyremex.callvault.data.transcripts.export.TranscriptExport
import com.cyremex.callvault.data.transcripts.export.TranscriptFormat
import com.cyremex.callvault.system.shareCallFiles
import com.cyremex.callvault.utils.AppLogger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

private const val TAG = "CV:LibraryExport"

/** What the transcripts database holds for one call. */
private class StoredText(
    val transcript: TranscriptWithSegments?,
    val summary: CallSummaryEntry?,
    val note: String?,
    val names: SpeakerNames,
)

private suspend fun storedText(context: Context, displayName: String, title: String, labels: LibrarySpeakerLabels): StoredText {
    val names = SpeakerNames(SpeakerTurnsRepository.trustedMap(context), labels.you, title, labels.sideA, labels.sideB)
    if (!TranscriptDatabase.exists(context)) return StoredText(null, null, null, names)
    val db = TranscriptDatabase.get(context)
    return StoredText(
        transcript = runCatching { db.transcriptDao().observe(displayName).first() }.getOrNull(),
        summary = runCatching { db.summaryDao().summary(displayName) }.getOrNull(),
        note = runCatching { db.noteDao().note(displayName)?.text }.getOrNull(),
        names = names,
    )
}

/** A file of the app's cache as a content URI other apps may read. */
private fun Context.cacheUri(file: File): Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)

private fun exportDir(context: Context): File = File(context.cacheDir, "exports").apply { mkdirs() }

/**
 * Writes the library row [displayName] (its summary, note and transcript, whichever exist) as
 * a [format] file under [title], and hands it to the share sheet so it can be saved or sent.
 * Returns false when nothing could be written.
 */
suspend fun saveLibraryRow(
    context: Context,
    displayName: String,
    title: String,
    format: TranscriptFormat,
    labels: LibrarySpeakerLabels,
    exportLabels: ExportLabels,
): Boolean {
    val file = withContext(Dispatchers.IO) {
        runCatching {
            val stored = storedText(context, displayName, title, labels)
            val text = TranscriptExport.render(
                format = format,
                title = title,
                labels = exportLabels,
                transcript = stored.transcript,
                summary = stored.summary,
                note = stored.note,
                speakerName = stored.names::of,
            )
            File(exportDir(context), "${displayName.substringBeforeLast('.', displayName)}.${format.extension}")
                .apply { writeText(text) }
        }.onFailure { AppLogger.w(TAG, "Export of '$displayName' failed: ${it.message}") }.getOrNull()
    } ?: return false
    val uri = context.cacheUri(file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = format.mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, title)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        clipData = ClipData.newRawUri(file.name, uri)
    }
    return startChooser(context, send, context.getString(R.string.transcript_export_chooser))
}

/**
 * Shares the [ticks] parts of [calls]. With the recording ticked everything goes as files (the
 * audio, and each text part as a text file); without it the text parts go as the message, each
 * call under its title.
 */
suspend fun shareCalls(
    context: Context,
    calls: List<ShareableCall>,
    ticks: Set<SharePart>,
    subject: String,
    words: ShareWords,
    labels: LibrarySpeakerLabels,
    exportLabels: ExportLabels,
) {
    val texts = withContext(Dispatchers.IO) {
        calls.associate { call ->
            val stored = runCatching { storedText(context, call.displayName, call.title, labels) }.getOrNull()
            val transcript = stored?.transcript?.takeIf { SharePart.TRANSCRIPT in ticks && call.hasTranscript }?.let { t ->
                t.segments.sortedBy { it.startMs }.filter { it.text.isNotBlank() }.joinToString("\n") { s ->
                    val who = stored.names.of(s.speaker)?.let { "$it: " }.orEmpty()
                    "[${ClipRange.clock(s.startMs)}] $who${s.text.trim()}"
                }
            }
            val summary = stored?.summary?.takeIf { SharePart.SUMMARY in ticks && call.hasSummary }?.let { s ->
                // The summary part of an export, without the export's title line and the summary's heading.
                TranscriptExport.render(TranscriptFormat.TEXT, call.title, exportLabels, summary = s)
                    .substringAfter("\n\n").substringAfter("\n\n").trim()
            }
            call.displayName to (summary to transcript)
        }
    }
    if (CallSharePlan.asFiles(ticks)) {
        val uris = withContext(Dispatchers.IO) {
            calls.flatMap { call ->
                val (summary, transcript) = texts[call.displayName] ?: (null to null)
                listOfNotNull(
                    call.audioUri?.let(Uri::parse),
                    transcript?.let { textFile(context, call.displayName, words.transcriptFile, it) },
                    summary?.let { textFile(context, call.displayName, words.summaryFile, it) },
                )
            }
        }
        context.shareCallFiles(uris, subject)
        return
    }
    val message = calls.mapNotNull { call ->
        val (summary, transcript) = texts[call.displayName] ?: (null to null)
        val body = CallSharePlan.combinedText(summary, transcript, words.summaryHeading, words.transcriptHeading)
            ?: return@mapNotNull null
        if (calls.size == 1) body else "${call.title}\n\n$body"
    }.joinToString("\n\n")
    if (message.isBlank()) return
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, message)
    }
    startChooser(context, send, context.getString(R.string.home_share_chooser))
}

private fun textFile(context: Context, displayName: String, word: String, text: String): Uri {
    val file = File(exportDir(context), CallSharePlan.textFileName(displayName, word)).apply { writeText(text + "\n") }
    return context.cacheUri(file)
}

private fun startChooser(context: Context, send: Intent, title: String): Boolean {
    val chooser = Intent.createChooser(send, title)
    if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return runCatching { context.startActivity(chooser) }
        .onFailure { AppLogger.w(TAG, "Could not open the share sheet: ${it.message}") }
        .isSuccess
}
