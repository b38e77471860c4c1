/*
 * Drives ShareImportActivity with an ACTION_SEND intent carrying a file Uri, then works its
 * Compose screen through an empty compose rule. share() copies a test Ogg clip into the cache dir
 * under a name with a space and starts the activity. Each test picks keep, uses settle to wait for
 * the next screen, and checks the one file that lands in the fixture's folder. tearDown closes the
 * fixture and the transcripts database after every test.
 */
package com.cyremex.callvault

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.ImportedRecording
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.transcription.installStandInModel
import com.cyremex.callvault.ui.screens.closeTranscriptDatabase
import com.cyremex.callvault.ui.screens.settle
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Audio shared into the app from another app is imported into the recording folder. */
@RunWith(RobolectricTestRunner::class)
class ShareImportTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own fixture.
     */
    private val fx = LibraryFixture()

    @After
    fun tearDown() {
        fx.close()
        closeTranscriptDatabase()
    }

    private fun share(): ShareImportActivity {
        // The space in the shared name is what the label check later sees as an underscore.
        val shared = File(app.cacheDir, "voice memo.ogg")
        javaClass.getResourceAsStream("/audio/part1.ogg")!!.use { shared.outputStream().use(it::copyTo) }
        val intent = Intent(Intent.ACTION_SEND).setClass(app, ShareImportActivity::class.java)
            .setType("audio/ogg")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
        // setup() takes the activity to resumed, so its screen is composed before the rule's
        // finders run.
        return Robolectric.buildActivity(ShareImportActivity::class.java, intent).setup().get()
    }

    /**
     * True when any node shows the string. Unlike onNodeWithText it does not fail on none or many,
     * so it can serve as a settle condition.
     */
    private fun shown(id: Int) = compose.onAllNodesWithText(app.getString(id)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun sharedAudioIsKeptInTheFolder() {
        val activity = share()

        compose.onNodeWithText("voice memo.ogg").assertExists()
        compose.onNodeWithText(app.getString(R.string.import_choice_keep)).performClick()
        // Polls until the kept screen appears rather than assuming the import finished at once.
        compose.settle { shown(R.string.share_import_kept_title) }

        // single() asserts that exactly one file landed. Its stored name differs from the shared
        // one, so only its label is checked.
        val kept = fx.folder.list()!!.single()
        // For the shared "voice memo.ogg", labelOf gives "voice_memo".
        assertEquals("voice_memo", ImportedRecording.labelOf(kept))
        assertEquals(true, runBlocking { RecordingCatalog.contains(app, kept) })
        compose.onNodeWithText(app.getString(R.string.share_import_close)).performClick()
        // Close finishes the activity.
        assertEquals(true, activity.isFinishing)
    }

    /** With "Ask for the language" on, a shared-in file is asked its language and transcribed in it. */
    @Test
    fun withThePromptOnASharedFileIsAskedItsLanguageAndTranscribedInIt() {
        // A model is installed so that the queued transcription can run.
        installStandInModel(app)
        AppPreferences(app).transcriptionAskLanguage = true
        share()

        compose.onNodeWithText(app.getString(R.string.import_choice_keep)).performClick()
        compose.settle { shown(R.string.transcribe_language_title) }
        compose.onNodeWithText(app.getString(R.string.transcription_language_label)).performClick()
        compose.settle { shown(R.string.language_search_placeholder) }
        // onLast picks the language search field over any earlier editable node.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("germ")
        // Typing "germ" narrows the list, so German can be found by its label.
        compose.onNodeWithText(app.getString(R.string.transcription_language_german)).performClick()
        compose.onNodeWithText(app.getString(R.string.transcribe_language_confirm)).performClick()
        compose.settle { shown(R.string.share_import_queued_keep_title) }

        val name = fx.folder.list()!!.single()
        val dao = TranscriptDatabase.get(app).transcriptDao()
        // A longer bound, 30_000, since this waits for a full transcription of the kept file to
        // reach DONE.
        compose.settle(30_000) { runBlocking { dao.findTranscript(name) }?.state == TranscriptState.DONE }
        // The chosen language is stored with the transcript as the code "de".
        assertEquals("de", runBlocking { dao.findTranscript(name)!!.language })
    }
}
