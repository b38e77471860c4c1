package com.cyremex.callvault.data.transcripts

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.transcripts.db.CallSummaryEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The transcripts database on a real file. */
@RunWith(RobolectricTestRunner::class)
class TranscriptDatabaseTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val call = "20250101_120000.000_+15550100.m4a"

    @After
    fun closeDatabase() {
        // Each test has a new app and files folder, so the process-wide instance is dropped.
        val field = TranscriptDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as TranscriptDatabase?)?.close()
        field.set(null, null)
    }

    private suspend fun saveTranscript() {
        val dao = TranscriptDatabase.get(context).transcriptDao()
        dao.upsertTranscript(TranscriptEntry(call, TranscriptState.DONE, "base", "en", updatedAt = 1L))
        dao.replaceSegments(
            call,
            listOf(
                TranscriptSegmentEntry(displayName = call, startMs = 0, endMs = 2_000, text = "Hello, dentist office.", speaker = "A"),
                TranscriptSegmentEntry(displayName = call, startMs = 2_000, endMs = 5_500, text = "I need to move my appointment.", speaker = "B"),
            ),
        )
    }

    @Test
    fun transcriptAndSummaryReadBack() = runBlocking {
        saveTranscript()
        TranscriptDatabase.get(context).summaryDao().upsert(CallSummaryEntry(call, "{}", "qwen", 2L, "moved appointment"))
        assertTrue(TranscriptDatabase.exists(context))
        val read = TranscriptDatabase.get(context).transcriptDao().observe(call).first()
        assertEquals(listOf("Hello, dentist office.", "I need to move my appointment."), read!!.segments.sortedBy { it.startMs }.map { it.text })
        assertEquals(1, LibraryCounts.transcribed(context).first())
        assertEquals(listOf(call), LibraryCounts.summarisedNames(context).first())

        // Deleting the transcript takes its segments too.
        TranscriptDatabase.get(context).transcriptDao().deleteFor(call)
        assertEquals(null, TranscriptDatabase.get(context).transcriptDao().observe(call).first())
        assertEquals(emptyList<TranscriptSegmentEntry>(), TranscriptDatabase.get(context).transcriptDao().segmentsFor(call))
    }

    @Test
    fun searchFindsWordsOfTranscriptsAndSummaries() = runBlocking {
        saveTranscript()
        val summaries = TranscriptDatabase.get(context).summaryDao()
        summaries.upsert(CallSummaryEntry(call, "{}", "qwen", 2L, "Old words"))
        // Re-writing a summary must re-index it: the old words no longer match.
        summaries.upsert(CallSummaryEntry(call, "{}", "qwen", 3L, "Patient moved the appointment"))

        val hit = TranscriptDatabase.get(context).transcriptDao().search(PageSearch.matchExpression("APPOINT")!!).single()
        assertEquals(PageSearch.Excerpt("I need to move my appointment.", 2_000L), PageSearch.excerpt(hit.snippet, "APPOINT", hit.startMs))
        assertEquals(listOf(call), summaries.search(PageSearch.matchExpression("moved")!!).map { it.displayName })
        assertEquals(emptyList<CallSummaryEntry>(), summaries.search(PageSearch.matchExpression("old")!!))
        // Quotes and operator marks typed by the user are only word breaks, not FTS syntax.
        assertEquals(1, TranscriptDatabase.get(context).transcriptDao().search(PageSearch.matchExpression("\"dentist\" -off")!!).size)
    }
}
