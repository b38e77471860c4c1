/*
 * Drives the summary flow end to end on Robolectric. It sizes a file so the default summary model
 * counts as installed, writes a finished transcript straight into the transcript database, and
 * asks SummaryScheduler to create and then redo a summary. Each time, the stored document is read
 * back through CallSummary.parse. WorkManager runs on a synchronous executor, but the test still
 * polls the unique summary work until it finishes, because the worker's coroutine completes off
 * the main thread. After the test, the database singleton is closed and cleared by reflection, so
 * the next test opens a fresh one.
 */
package com.cyremex.callvault.summary

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.data.transcripts.SummariesPage
import com.cyremex.callvault.data.transcripts.TranscriptRepository
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.transcription.model.ModelRepository
import java.io.RandomAccessFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A transcribed call is summarised on the device (through the summarycv stand-in), redone, and deleted. */
@RunWith(RobolectricTestRunner::class)
class SummarySchedulerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val call = "20250101_120000.000_+15550100.m4a"

    @After
    fun closeDatabase() {
        // Reads the private static instance field by reflection. Closing it and setting it to null
        // makes TranscriptDatabase.get in a later test build a new database instead of handing
        // back the closed one.
        val field = TranscriptDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as TranscriptDatabase?)?.close()
        field.set(null, null)
    }

    @Test
    fun aTranscribedCallIsSummarisedRedoneAndDeleted() = runBlocking {
        // The executor must be in place before any scheduler call enqueues summary work in this
        // test.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Any file of the model's size at its path passes as the installed model.
        val dir = ModelRepository.modelsDir(context)
        // On a new file, setLength only extends it to the exact byte count and writes no data.
        RandomAccessFile(ModelRepository.fileFor(dir, SummaryModel.DEFAULT), "rw").use { it.setLength(SummaryModel.DEFAULT.sizeBytes) }
        val db = TranscriptDatabase.get(context)
        transcribe("Hi, it is Anna about the dentist. We agreed on Tuesday at 3 pm. I will send the form tonight.")

        // A name that transcribe never wrote gets the NO_TRANSCRIPT blocker back. A null result,
        // as on the next line, means the summary was accepted.
        assertEquals(SummaryBlocker.NO_TRANSCRIPT, SummaryScheduler.create(context, "20250102_090000.000_+15550111.m4a"))
        assertNull(SummaryScheduler.create(context, call))
        finish()
        val first = CallSummary.parse(db.summaryDao().summary(call)!!.document)!!
        // Only the end of the intent is pinned. It must close with the transcript's first
        // sentence, and the message shows the actual intent on failure.
        assertTrue(first.intent, first.intent.endsWith("Hi, it is Anna about the dentist."))
        assertEquals(listOf("We agreed on Tuesday at 3 pm."), first.decisions)
        assertEquals(listOf("I will send the form tonight."), first.actionItems)
        // SummariesPage.group weighs the stored summary names against the current job list. With
        // the job finished, the call must sit in the ready group.
        val groups = SummariesPage.group(db.summaryDao().observeAllDisplayNames().first(), jobs())
        assertEquals(listOf(call), groups.ready)

        // Overwrites the same call's transcript row and segment, so the redo has new text to
        // summarise.
        transcribe("Bob calling about the car. Let's settle on 200 euros.")
        // Like create, redo returns null when accepted. The new document replaces the first one
        // under the same call name.
        assertNull(SummaryScheduler.redo(context, call))
        finish()
        val again = CallSummary.parse(db.summaryDao().summary(call)!!.document)!!
        assertTrue(again.intent, again.intent.endsWith("Bob calling about the car."))
        // The second sentence of the new text is expected among the key facts, not the decisions.
        assertEquals(listOf("Let's settle on 200 euros."), again.keyFacts)

        TranscriptRepository.deleteSummary(context, call)
        assertNull(db.summaryDao().summary(call))
    }

    /**
     * Writes a DONE transcript for the test's call, with one segment from 0 to 9,000 ms holding
     * all of text. Calling it again replaces both the row and the segment.
     */
    private suspend fun transcribe(text: String) {
        val dao = TranscriptDatabase.get(context).transcriptDao()
        dao.upsertTranscript(TranscriptEntry(call, TranscriptState.DONE, language = "en", updatedAt = 1L))
        dao.replaceSegments(call, listOf(TranscriptSegmentEntry(displayName = call, startMs = 0, endMs = 9_000, text = text, speaker = null)))
    }

    /**
     * jobsOf turns the unique summary work's infos into the form that SummariesPage.group takes.
     */
    private fun jobs() = SummariesPage.jobsOf(WorkManager.getInstance(context).getWorkInfosForUniqueWork(SummaryScheduler.WORK).get())

    /** The worker's coroutine runs off the main thread; its result comes back through the main looper. */
    private fun finish() {
        // Up to 200 rounds of 50 ms, about 10 s, before it gives up.
        repeat(200) {
            val info = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SummaryScheduler.WORK).get().last()
            if (info.state.isFinished) {
                // A run that finished as failed or cancelled fails here instead of timing out.
                assertEquals(WorkInfo.State.SUCCEEDED, info.state)
                return
            }
            Thread.sleep(50)
            // Idling the main looper delivers the worker's posted result, so the polled state can
            // become finished.
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("the summary did not finish")
    }
}
