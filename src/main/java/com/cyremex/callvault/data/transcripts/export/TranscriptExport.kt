/*
 * Builds the exported text of one recording. Segments are first sorted by start, blank lines are
 * dropped and speaker names are resolved. SRT then writes only those lines as numbered cues. Text
 * and Markdown share one path: a flag switches headings to '#' prefixes and timestamps to bold
 * list items. Parts are joined with blank lines under the title. The summary's JSON is read field
 * by field, falling back to its search text when the JSON does not parse.
 */
package com.cyremex.callvault.data.transcripts.export

import com.cyremex.callvault.data.clips.ClipRange
import com.cyremex.callvault.data.transcripts.db.CallSummaryEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptWithSegments
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Writes a library row as the text of a [TranscriptFormat]: under its title, the summary, the
 * note and the transcript, each part only when it is given. Subtitles carry the transcript's
 * timed lines alone.
 */
object TranscriptExport {

    /**
     * [speakerName] turns a segment's speaker key into the name shown before its line, or null to
     * show none.
     */
    fun render(
        format: TranscriptFormat,
        title: String,
        labels: ExportLabels,
        transcript: TranscriptWithSegments? = null,
        summary: CallSummaryEntry? = null,
        note: String? = null,
        speakerName: (String?) -> String? = { null },
    ): String {
        // Sorting happens before filtering. For example, segments starting at 5000 and 1000 ms
        // come out 1000 first. A blank speaker name becomes null, so that line gets no "name: "
        // prefix.
        val lines = transcript?.segments.orEmpty()
            .sortedBy { it.startMs }
            .filter { it.text.isNotBlank() }
            .map { Line(it.startMs, it.endMs, it.text.trim(), speakerName(it.speaker)?.takeIf(String::isNotBlank)) }
        // For SRT, title, labels, summary and note are ignored.
        if (format == TranscriptFormat.SRT) return srt(lines)
        val md = format == TranscriptFormat.MARKDOWN
        val parts = mutableListOf(if (md) "# $title" else title)
        if (summary != null) parts += summaryPart(summary, labels, md)
        // A null or blank note adds no part. A given note is trimmed.
        if (!note.isNullOrBlank()) parts += heading(labels.playbackNoteTitle, md) + "\n" + note.trim()
        if (transcript != null) {
            // Holds only the language and model values that are present. When neither is present,
            // no line is written.
            val about = listOfNotNull(
                transcript.transcript.language?.let { "${labels.language}: $it" },
                transcript.transcript.modelId?.let { "${labels.modelLabel}: $it" },
            )
            val body = lines.joinToString("\n") { line ->
                val who = line.speaker?.let { "$it: " }.orEmpty()
                // Markdown writes each line as a bullet with a bold time. Plain text puts the time
                // in brackets.
                if (md) "- **${ClipRange.clock(line.startMs)}** $who${line.text}" else "[${ClipRange.clock(line.startMs)}] $who${line.text}"
            }
            // The heading is always written. The about lines and the body are added only when
            // non-empty, so a transcript with no segments still gives a heading.
            parts += listOfNotNull(
                heading(labels.transcriptHeading, md),
                about.takeIf { it.isNotEmpty() }?.joinToString(if (md) "  \n" else "\n"),
                body.takeIf { it.isNotEmpty() },
            ).joinToString("\n")
        }
        // Ends with one trailing newline after the last part.
        return parts.joinToString("\n\n") + "\n"
    }

    private data class Line(val startMs: Long, val endMs: Long, val text: String, val speaker: String?)

    /**
     * The level only matters for Markdown. Plain text writes the bare heading text at every level.
     */
    private fun heading(text: String, md: Boolean, level: Int = 2): String =
        if (md) "#".repeat(level) + " " + text else text

    /**
     * The summary document is the JSON that `SummaryGrammar` describes. One that cannot be read
     * is written as its plain search text.
     */
    private fun summaryPart(summary: CallSummaryEntry, labels: ExportLabels, md: Boolean): String {
        // A document that does not parse as JSON gives the heading followed by the trimmed
        // searchText.
        val doc = runCatching { JSONObject(summary.document) }.getOrNull()
            ?: return heading(labels.summaryTitle, md) + "\n\n" + summary.searchText.trim()
        val out = mutableListOf(heading(labels.summaryTitle, md))
        // optString returns "" for a missing key, so an absent intent or summary is dropped with
        // the blank ones.
        listOf(doc.optString("intent"), doc.optString("summary"))
            .filter { it.isNotBlank() }
            .forEach { out += it.trim() }
        // The people heading is filled from the keyFacts array.
        listOf(
            labels.keyPoints to "keyPoints",
            labels.decisions to "decisions",
            labels.actionItems to "actionItems",
            labels.people to "keyFacts",
        ).forEach { (label, key) ->
            val items = doc.optJSONArray(key).strings()
            if (items.isNotEmpty()) out += heading(label, md, level = 3) + "\n" + items.joinToString("\n") { "- $it" }
        }
        // The model line is added whether or not any section had items.
        out += "${labels.modelLabel}: ${summary.model}"
        return out.joinToString("\n\n")
    }

    /**
     * A missing key gives a null array and so an empty list. Items are trimmed, and empty ones are
     * dropped.
     */
    private fun JSONArray?.strings(): List<String> =
        if (this == null) emptyList() else (0 until length()).map { optString(it).trim() }.filter { it.isNotEmpty() }

    /** Numbered cues, `00:00:04,000 --> 00:00:07,500`, each followed by a blank line. */
    private fun srt(lines: List<Line>): String = lines.mapIndexed { i, line ->
        val who = line.speaker?.let { "$it: " }.orEmpty()
        "${i + 1}\n${srtTime(line.startMs)} --> ${srtTime(line.endMs)}\n$who${line.text}\n"
    }.joinToString("\n")

    /**
     * Negative times print as zero. For example, 3_725_500 ms gives 1 h, 62 % 60 = 2 min, 3725 %
     * 60 = 5 s and 500 ms, written as 01:02:05,500. Locale.ROOT keeps the digits ASCII.
     */
    private fun srtTime(ms: Long): String {
        val t = ms.coerceAtLeast(0L)
        return "%02d:%02d:%02d,%03d".format(Locale.ROOT, t / 3_600_000, t / 60_000 % 60, t / 1_000 % 60, t % 1_000)
    }
}
