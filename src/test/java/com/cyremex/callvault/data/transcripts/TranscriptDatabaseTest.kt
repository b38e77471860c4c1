/*
 * Writes to the transcripts database through its DAOs and through the tag, flag, favourite and
 * count helpers, then reads everything back to check what was stored. saveTranscript is the shared
 * setup: it upserts a DONE transcript and replaces its segments, all keyed by one display name.
 * The first test covers markup, read-back and the cascade on delete. The second covers full-text
 * search and the re-indexing of a rewritten summary. The third covers merging tags on rename. The
 * database is one instance for the whole process, so closeDatabase closes it and clears its static
 * field after each test.
 */
package com.cyremex.callvault.data.transcripts

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.transcripts.db.CallSummaryEntry
import com.cyremex.callvault.data.transcripts.db.RecordingNoteEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.services.recording.aftercall.AfterCallEngagement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The transcripts database on a real file, written and read through the repositories. */
@RunWith(RobolectricTestRunner::class)
class TranscriptDatabaseTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The display name that keys every table's rows for this recording.
     */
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
        // The two segments run back to back, with the second starting at 2_000 ms, where the first
        // ends; the search excerpt test relies on that start.
        dao.replaceSegments(
            call,
            listOf(
                TranscriptSegmentEntry(displayName = call, startMs = 0, endMs = 2_000, text = "Hello, dentist office.", speaker = "A"),
                TranscriptSegmentEntry(displayName = call, startMs = 2_000, endMs = 5_500, text = "I need to move my appointment.", speaker = "B"),
            ),
        )
    }

    @Test
    fun transcriptAndMarkupReadBack() = runBlocking {
        // On an empty database the call is not yet engaged; after the saves below it is.
        assertFalse(AfterCallEngagement.isEngaged(context, call))
        saveTranscript()
        val db = TranscriptDatabase.get(context)
        db.summaryDao().upsert(CallSummaryEntry(call, "{}", "qwen", 2L, "moved appointment"))
        db.noteDao().upsert(RecordingNoteEntry(call, "Call back Friday", 3L))
        // Surrounding and repeated spaces are trimmed and collapsed, so the tag is stored as
        // Follow up.
        TagRepository.add(context, call, "  Follow   up ")
        // A differently cased tag on another recording is stored under the existing spelling, as
        // the read-back shows.
        TagRepository.add(context, "other.m4a", "follow UP")
        // The duplicate 1_000 is kept once, and removing 5_000 then leaves only 1_000.
        FlagRepository.save(context, call, listOf(5_000L, 1_000L, 1_000L))
        FlagRepository.remove(context, call, 5_000L)
        // Toggling from not-favourite makes the call a favourite.
        FavouriteRepository.toggle(context, call, currentlyFavourite = false)

        val read = db.transcriptDao().observe(call).first()
        // The segments are sorted before comparing, so the check does not depend on the order the
        // relation returns them in.
        assertEquals(listOf("Hello, dentist office.", "I need to move my appointment."), read!!.segments.sortedBy { it.startMs }.map { it.text })
        assertEquals(1, LibraryCounts.transcribed(context).first())
        assertEquals(listOf(call), LibraryCounts.summarisedNames(context).first())
        assertEquals(listOf("Follow up"), db.tagDao().tagsFor(call))
        assertEquals(listOf("Follow up"), db.tagDao().tagsFor("other.m4a"))
        assertEquals(listOf(1_000L), db.flagDao().flagsFor(call))
        assertTrue(FavouriteRepository.isFavourite(context, call).first())
        assertEquals("Call back Friday", db.noteDao().note(call)?.text)
        assertTrue(AfterCallEngagement.isEngaged(context, call))

        // Deleting the transcript takes its segments too.
        db.transcriptDao().deleteFor(call)
        // Once the transcript row is deleted, observe emits null and no segments remain.
        assertEquals(null, db.transcriptDao().observe(call).first())
        assertEquals(emptyList<TranscriptSegmentEntry>(), db.transcriptDao().segmentsFor(call))
    }

    @Test
    fun searchFindsWordsOfTranscriptsAndSummaries() = runBlocking {
        saveTranscript()
        val summaries = TranscriptDatabase.get(context).summaryDao()
        summaries.upsert(CallSummaryEntry(call, "{}", "qwen", 2L, "Old words"))
        // Re-writing a summary must re-index it: the old words no longer match.
        summaries.upsert(CallSummaryEntry(call, "{}", "qwen", 3L, "Patient moved the appointment"))

        // APPOINT in upper case still finds appointment, so the match expression is
        // case-insensitive and matches a word prefix.
        val hit = TranscriptDatabase.get(context).transcriptDao().search(PageSearch.matchExpression("APPOINT")!!).single()
        // The excerpt is the whole matching segment, carrying that segment's start of 2_000 ms.
        assertEquals(PageSearch.Excerpt("I need to move my appointment.", 2_000L), PageSearch.excerpt(hit.snippet, "APPOINT", hit.startMs))
        // A letter whose lower case is longer (İ) doesn't shift the excerpt off its text.
        assertTrue(PageSearch.excerpt("İ".repeat(200) + " the appointment", "appoint", null).text.endsWith("the appointment"))
        assertEquals(listOf(call), summaries.search(PageSearch.matchExpression("moved")!!).map { it.displayName })
        // The words of the replaced summary no longer match.
        assertEquals(emptyList<CallSummaryEntry>(), summaries.search(PageSearch.matchExpression("old")!!))
        // Quotes and operator marks typed by the user are only word breaks, not FTS syntax.
        assertEquals(1, TranscriptDatabase.get(context).transcriptDao().search(PageSearch.matchExpression("\"dentist\" -off")!!).size)
    }

    @Test
    fun renameIntoAnExistingTagMergesThem() = runBlocking {
        TagRepository.add(context, "a.m4a", "work")
        TagRepository.add(context, "a.m4a", "Urgent")
        TagRepository.add(context, "b.m4a", "urgent")
        // Urgent is renamed into the existing work. a.m4a ends with a single work, and b.m4a's
        // lower-case urgent moves too, taking the spelling work.
        TagRepository.rename(context, "Urgent", "WORK")
        val tags = TranscriptDatabase.get(context).tagDao()
        assertEquals(listOf("work"), tags.tagsFor("a.m4a"))
        assertEquals(listOf("work"), tags.tagsFor("b.m4a"))
    }
}
