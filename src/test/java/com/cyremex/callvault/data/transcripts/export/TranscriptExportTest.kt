/*
 * Renders one fixed transcript, summary and note in each TranscriptFormat and compares the output,
 * and checks which formats each library page offers. The segments are out of order, padded with
 * spaces and include a blank one. The expected output shows them ordered by start, trimmed, the
 * blank one skipped, and speakers A and B named through speakerName. The summary JSON has empty
 * decisions and keyFacts lists, and no heading appears for either.
 */
package com.cyremex.callvault.data.transcripts.export

import com.cyremex.callvault.data.transcripts.LibraryRowActions
import com.cyremex.callvault.data.transcripts.db.CallSummaryEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.data.transcripts.db.TranscriptWithSegments
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranscriptExportTest {

    /**
     * Every heading word comes from these labels, so the output contains no fixed wording of its
     * own.
     */
    private val labels = ExportLabels(
        summaryTitle = "Summary", playbackNoteTitle = "Note", transcriptHeading = "Transcript",
        keyPoints = "Key points", decisions = "Decisions", actionItems = "Action items", people = "People",
        language = "Language", modelLabel = "Model",
    )
    /**
     * The fields are id, display name, start ms, end ms, text and speaker; the first segment ends
     * at 3_723_004 ms, which exercises the hour field in SRT.
     */
    private val transcript = TranscriptWithSegments(
        TranscriptEntry("call.m4a", TranscriptState.DONE, "base", "en", updatedAt = 1L),
        listOf(
            TranscriptSegmentEntry(1, "call.m4a", 62_500, 3_723_004, "Fine, thanks.", "B"),
            TranscriptSegmentEntry(2, "call.m4a", 4_000, 6_000, " Hi there ", "A"),
            TranscriptSegmentEntry(3, "call.m4a", 7_000, 8_000, "  ", null),
        ),
    )
    private val summary = CallSummaryEntry(
        "call.m4a",
        """{"intent":"Catch up","summary":"They talked.","keyPoints":["All well"],"decisions":[],"actionItems":["Call back"],"keyFacts":[]}""",
        "qwen", 2L, "Catch up They talked.",
    )
    private val names = mapOf("A" to "You", "B" to "Sam")

    private fun render(format: TranscriptFormat) = TranscriptExport.render(
        format, "Sam, 1 Jan", labels, transcript, summary, note = "Ring Friday", speakerName = { names[it] },
    )

    @Test
    fun writesEachFormatThatTheMenusOffer() {
        // The Transcripts page offers every format; the Summaries page offers only TEXT and
        // MARKDOWN.
        assertEquals(TranscriptFormat.entries, LibraryRowActions.formatsFor(LibraryRowActions.Page.Transcripts))
        assertEquals(
            listOf(TranscriptFormat.TEXT, TranscriptFormat.MARKDOWN),
            LibraryRowActions.formatsFor(LibraryRowActions.Page.Summaries),
        )
        // Text layout: the title; the summary block with the intent, then the summary, then the
        // non-empty lists as dashes and the summary's model; the note; then the transcript with
        // its language, its model and [m:ss] lines, where 62_500 ms shows as 1:02.
        assertEquals(
            """
            Sam, 1 Jan

            Summary

            Catch up

            They talked.

            Key points
            - All well

            Action items
            - Call back

            Model: qwen

            Note
            Ring Friday

            Transcript
            Language: en
            Model: base
            [0:04] You: Hi there
            [1:02] Sam: Fine, thanks.

            """.trimIndent(),
            render(TranscriptFormat.TEXT),
        )
        val markdown = render(TranscriptFormat.MARKDOWN)
        assertEquals("# Sam, 1 Jan", markdown.lines().first())
        assertEquals(true, "### Action items\n- Call back" in markdown)
        // The two trailing spaces after the language line force a Markdown line break, and each
        // segment becomes a list item with a bold time.
        assertEquals(true, "## Transcript\nLanguage: en  \nModel: base\n- **0:04** You: Hi there\n- **1:02** Sam: Fine, thanks.\n" in markdown)
        // SRT numbers its cues from 1 in start order and writes hh:mm:ss,mmm: 3_723_004 ms is 1 h
        // 2 min 3 s 4 ms, so it shows as 01:02:03,004. The blank segment gets no cue.
        assertEquals(
            "1\n00:00:04,000 --> 00:00:06,000\nYou: Hi there\n\n2\n00:01:02,500 --> 01:02:03,004\nSam: Fine, thanks.\n",
            render(TranscriptFormat.SRT),
        )
    }
}
