/*
 * Checks three ways the transcript feature reaches the screen. The first is a
 * destination=transcript start, which stores Transcripts as the last Home section only once
 * onboarding is done. The second is the Transcripts and Summaries pages' word counts over a
 * library fixture and database rows. The third is the ready notification fired by a real
 * after-call transcription run under the test WorkManager. StartScreen.show takes its start as
 * key=value strings, and the text of its result is searched for the expected words.
 */
package com.cyremex.callvault

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.data.transcripts.db.CallSummaryEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.services.recording.RecordingRig
import com.cyremex.callvault.transcription.TranscriptionScheduler
import com.cyremex.callvault.transcription.installStandInModel
import com.cyremex.callvault.ui.common.BidiText
import com.cyremex.callvault.ui.navigation.HomeSection
import com.cyremex.callvault.ui.screens.closeTranscriptDatabase
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A "transcript" notification tap opens Transcripts on Home, and nothing during onboarding. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartScreen.QUALIFIERS)
class NotificationTapTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun transcriptTapOpensTranscripts() {
        val prefs = AppPreferences(app)

        // Before onboarding the tap is dropped, so no section is stored and the key stays null.
        StartScreen.show(listOf("destination=transcript"))
        assertNull(prefs.lastHomeSectionKey)

        StartScreen.show(listOf("done=disclaimer,permissions,wizard", "destination=transcript"))
        assertEquals(HomeSection.Transcripts.key, prefs.lastHomeSectionKey)
    }

    /** The Transcripts and Summaries pages count in words (the Hub keeps a bare number). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theTranscriptsAndSummariesPagesCountInWords() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val fx = LibraryFixture()
        // The name is in the formatter's {date}_{direction}_{contact_name} form, with a +0000
        // offset; the page rows and the ready notice take the name Alice from it.
        val alice = "20250101_120000.000+0000_in_Alice.ogg"
        fx.put(alice)
        runBlocking {
            val db = TranscriptDatabase.get(app)
            // One DONE transcript and one summary for the same file, so each page has exactly one
            // item and the singular wording.
            db.transcriptDao().upsertTranscript(TranscriptEntry(alice, TranscriptState.DONE, updatedAt = 1L))
            db.summaryDao().upsert(CallSummaryEntry(alice, """{"intent":"Catch up","summary":"They talked."}""", "qwen", 2L, "Catch up"))
        }
        try {
            // Each page is opened by its own start with lastHomeSection set and captured to a PNG
            // under target/. The assertion message prints everything that was shown.
            for ((page, count) in listOf("transcripts" to "1 transcript", "summaries" to "1 summary")) {
                val shown = StartScreen.show(listOf("done=disclaimer,permissions,wizard", "pref.lastHomeSection=$page"), File("target/$page.png")).text
                assertTrue(shown.toString(), count in shown)
            }
        } finally {
            fx.close()
            closeTranscriptDatabase()
        }
    }

    /** The transcript-ready notice names the call as its row does, not by its file name. */
    @Test
    fun theReadyNoticeNamesTheCallAsItsRowDoes() {
        val folder = Files.createTempDirectory("recordings").toFile()
        val alice = "20250101_120000.000+0000_in_Alice.ogg"
        // A real Ogg clip is copied under the formatter-style name, so the worker has audio to
        // transcribe.
        javaClass.getResourceAsStream("/audio/part1.ogg")!!.use { File(folder, alice).outputStream().use(it::copyTo) }
        installStandInModel(app)
        // An earlier transcript: LibraryLabels records labels only once the transcripts database exists.
        runBlocking { TranscriptDatabase.get(app).transcriptDao().upsertTranscript(TranscriptEntry("earlier.ogg", TranscriptState.DONE, updatedAt = 1L)) }

        // The folder and the after-each-call mode go in through the start, before the scheduler
        // reads them.
        StartScreen.show(listOf("done=disclaimer,permissions,wizard", "folder=$folder", "pref.transcriptionMode=AFTER_EACH_CALL"))
        TranscriptionScheduler.transcribeAfterCallIfEnabled(app, alice)
        // get() blocks on the future, and single() asserts that exactly one run is queued under
        // the unique name.
        val run = WorkManager.getInstance(app).getWorkInfosForUniqueWork(TranscriptionScheduler.NOW_WORK).get().single()
        // After-call runs wait for the charger; the test driver says it is there.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(run.id)
        // Robolectric's NotificationManager shadow keeps every posted notification, searched here
        // by its title extra.
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun ready() = notices.allNotifications.map { it.extras }.firstOrNull { it.getCharSequence("android.title")?.toString() == "Transcript ready" }
        // Polls, bounded by 30, until the notice appears, rather than checking once.
        RecordingRig.waitFor(30) { ready() != null }
        // The expected text is the contact name wrapped by BidiText.isolate, as its row shows it,
        // not the file name.
        assertEquals(BidiText.isolate("Alice"), ready()!!.getCharSequence("android.text").toString())
        folder.deleteRecursively()
    }
}
