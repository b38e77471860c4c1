package com.cyremex.callvault

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.data.transcripts.db.CallSummaryEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.ui.navigation.HomeSection
import com.cyremex.callvault.ui.screens.closeTranscriptDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 2: a "transcript" notification tap opens Transcripts on Home, and nothing during onboarding. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartScreen.QUALIFIERS)
class NotificationTapTest {
    @Test
    fun transcriptTapOpensTranscripts() {
        val prefs = AppPreferences(ApplicationProvider.getApplicationContext())

        StartScreen.show(listOf("destination=transcript"))
        assertNull(prefs.lastHomeSectionKey)

        StartScreen.show(listOf("done=disclaimer,permissions,wizard", "destination=transcript"))
        assertEquals(HomeSection.Transcripts.key, prefs.lastHomeSectionKey)
    }

    /** Jobs 45 and 53 (issue 33): the Transcripts and Summaries pages count in words (the Hub keeps a bare number). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theTranscriptsAndSummariesPagesCountInWords() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val fx = LibraryFixture()
        val alice = "20250101_120000.000+0000_in_Alice.ogg"
        fx.put(alice)
        runBlocking {
            val db = TranscriptDatabase.get(app)
            db.transcriptDao().upsertTranscript(TranscriptEntry(alice, TranscriptState.DONE, updatedAt = 1L))
            db.summaryDao().upsert(CallSummaryEntry(alice, """{"intent":"Catch up","summary":"They talked."}""", "qwen", 2L, "Catch up"))
        }
        try {
            for ((page, count) in listOf("transcripts" to "1 transcript", "summaries" to "1 summary")) {
                val shown = StartScreen.show(listOf("done=disclaimer,permissions,wizard", "pref.lastHomeSection=$page"), File("target/$page.png")).text
                assertTrue(shown.toString(), count in shown)
            }
        } finally {
            fx.close()
            closeTranscriptDatabase()
        }
    }
}
