/*
 * Covers transcript work on the Home screen under Robolectric: cutting and sharing a clip with its
 * lines, reading a transcript while its audio plays, and searching and saving on the Transcripts
 * page. It also covers running transcription again, after a failure or over a finished transcript.
 * setUp seeds a DONE transcript for alice with two lines by speakers A and B. bob has none until a
 * test adds a FAILED entry. Robolectric's media shadows are set up per test: ShadowMediaExtractor
 * for the clip and ShadowMediaPlayer for playback. queued() reads the input of each queued run
 * back from WorkManager's own database, keyed by recording name.
 */
package com.cyremex.callvault.ui.screens

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.data.transcripts.export.TranscriptFormat
import com.cyremex.callvault.transcription.TranscriptionScheduler
import com.cyremex.callvault.transcription.TranscriptionWorker
import com.cyremex.callvault.ui.navigation.HomeSection
import com.cyremex.callvault.ui.theme.CallVaultTheme
import com.cyremex.callvault.ui.viewmodels.HomeViewModel
import com.cyremex.callvault.ui.viewmodels.RecordingPlaybackController.Phase
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Home's transcript jobs: a clip with its lines, the reader, the Transcripts page, running again. */
@RunWith(RobolectricTestRunner::class)
class HomeTranscriptJobsTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var fx: LibraryFixture
    private lateinit var model: HomeViewModel
    private val alice = "20250101_120000.000+0000_in_Alice.ogg"
    /**
     * Two hours after alice, so it lists first and alice last.
     */
    private val bob = "20250101_140000.000+0000_in_Bob.ogg"

    @Before
    fun setUp() {
        // Runs are enqueued on the calling thread, so queued() can see them as soon as the tap is
        // handled.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        fx = LibraryFixture()
        fx.put(alice)
        fx.put(bob, "part2.ogg")
        runBlocking {
            val dao = TranscriptDatabase.get(app).transcriptDao()
            dao.upsertTranscript(TranscriptEntry(alice, TranscriptState.DONE, updatedAt = 1L))
            // The first text keeps its surrounding spaces: the shared and copied lines below
            // expect it trimmed to "Hello, it's Alice.".
            dao.insertSegments(listOf(
                TranscriptSegmentEntry(displayName = alice, startMs = 0, endMs = 1_000, text = " Hello, it's Alice. ", speaker = "A"),
                TranscriptSegmentEntry(displayName = alice, startMs = 1_000, endMs = 2_000, text = "Hi Alice.", speaker = "B"),
            ))
        }
        // Built after seeding, so alice's transcript is present on the first load.
        model = HomeViewModel(app)
    }

    @After
    fun tearDown() {
        model.viewModelScope.cancel()
        fx.close()
        closeTranscriptDatabase()
        // Clears the descriptor transform the clip test sets, so later tests' files are not all
        // read as "recording".
        DataSource.reset()
    }

    private fun text(id: Int) = app.getString(id)

    private fun show(section: HomeSection) {
        compose.setContent { CallVaultTheme { HomeScreen(section, {}, {}, null, {}, null, {}, model) } }
        // Two recordings means the folder is read; transcript rows are awaited separately.
        compose.settle { model.uiState.value.recordings.size == 2 }
    }

    /** The menu button of a row carries no label of its own; the import button may float over it. */
    private fun openRowMenu(title: String) =
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText(title, substring = true))).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Substring matching, true if any node holds the text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aClipIsCutFromARowAndSharedWithTheLinesItHolds() {
        // Robolectric's extractor knows no file: every descriptor reads as one Opus track of these packets.
        val packets = ByteArray(3_000) { it.toByte() }
        DataSource.setFileDescriptorTransform { _, _ -> "recording" }
        // A 48 kHz mono Opus track; the sent type checked below is "audio/ogg".
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("recording"), MediaFormat.createAudioFormat("audio/opus", 48_000, 1), packets)
        show(HomeSection.Recordings)
        // Newest first: Alice's call is the last row.
        compose.onAllNodesWithContentDescription(text(R.string.home_row_menu)).onLast().performClick()
        compose.onNodeWithText(text(R.string.share_clip_menu)).performClick()
        // Sharing is offered once the recording's type is read, with the text once its transcript is.
        val share = hasText("Share ", substring = true) and hasClickAction() and isEnabled()
        compose.settle { compose.onAllNodes(share).fetchSemanticsNodes().isNotEmpty() && shown(text(R.string.share_clip_text_ready)) }
        compose.onNode(share).performClick()
        // Only the start is awaited here; the intent is taken and checked below.
        compose.settle { shadowOf(app).peekNextStartedActivity() != null }

        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("audio/ogg", send.type)
        // Each line is "[m:ss] Speaker X: text", joined by newlines: the second line starts at
        // 1_000 ms and so reads [0:01].
        assertEquals("[0:00] Speaker A: Hello, it's Alice.\n[0:01] Speaker B: Hi Alice.", send.getStringExtra(Intent.EXTRA_TEXT))
        val clip = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The clip is served by the app's own FileProvider, not by the recording's original uri.
        assertEquals("${app.packageName}.fileprovider", clip.authority)
        // The clip's bytes must equal the packets given to the extractor.
        assertArrayEquals(packets, app.contentResolver.openInputStream(clip)!!.use { it.readBytes() })
    }

    @Test
    fun aTranscriptIsReadAlongsideItsAudioAndALineIsCopiedWithItsSpeaker() {
        show(HomeSection.Transcripts)
        // Read before the tap so the wait below can compare it with the player's active uri.
        val uri = model.uiState.value.recordings.first { it.displayName == alice }.uri
        // A duration of 60_000 ms with no preparation delay lets the player reach PLAYING at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        compose.settle { shown("Alice") }
        compose.onNodeWithText("Alice", substring = true).performClick()
        // The speakers are named once the channel map is read, which moves the lines down.
        compose.settle { shown(text(R.string.transcript_speaker_b)) }

        // A tap on a line plays the call from there.
        compose.onNodeWithText("Hi Alice.").performSemanticsAction(SemanticsActions.OnClick)
        // Waits for the controller to report alice's uri as active and playing before checking the
        // pause button.
        compose.settle { model.playback.state.value.let { it.activeUri == uri && it.phase == Phase.PLAYING } }
        compose.onNodeWithContentDescription(text(R.string.home_player_pause)).assertExists()
        compose.onNodeWithText("Hello, it's Alice.").performTouchInput { longClick() }
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // The copied text carries the speaker name and the trimmed line, without the time stamp
        // the shared text has.
        assertEquals("Speaker A: Hello, it's Alice.", clipboard!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun theTranscriptsPageSearchesAndSavesARowInTheChosenFormat() {
        // A FAILED entry for bob, so both rows are listed before the search.
        runBlocking { TranscriptDatabase.get(app).transcriptDao().upsertTranscript(TranscriptEntry(bob, TranscriptState.FAILED, updatedAt = 2L)) }
        show(HomeSection.Transcripts)
        compose.settle { shown("Bob") && shown("Alice") }
        // The page has a single text field at this point, so onNode finds it.
        compose.onNode(hasSetTextAction()).performTextInput("hi")
        // Among the seeded texts only "Hi Alice." contains "hi", and only if case is ignored, so
        // alice stays and bob drops out.
        compose.settle { shown("Alice") && !shown("Bob") }

        openRowMenu("Alice")
        compose.settle { shown("Save transcript") }
        compose.onNodeWithText("Save transcript").performSemanticsAction(SemanticsActions.OnClick)
        // Choosing Markdown must set the sent type to "text/markdown".
        compose.onNodeWithText(TranscriptFormat.MARKDOWN.label).performSemanticsAction(SemanticsActions.OnClick)
        compose.settle { shadowOf(app).peekNextStartedActivity() != null }
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/markdown", send.type)
        val saved = app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.bufferedReader().readText()
        // The saved file opens with a "# " heading and keeps the speaker on each line.
        assertTrue(saved, saved.startsWith("# ") && "Speaker B: Hi Alice." in saved)
    }

    @Test
    fun aFailedRowRunsAgainAfterTheLanguagePromptAndConfirmationAndADoneOneIsTranscribedAgain() {
        runBlocking { TranscriptDatabase.get(app).transcriptDao().upsertTranscript(TranscriptEntry(bob, TranscriptState.FAILED, updatedAt = 2L)) }
        // Makes the retry ask for a language before anything is queued.
        AppPreferences(app).transcriptionAskLanguage = true
        show(HomeSection.Transcripts)
        compose.settle { shown("Bob") }
        // bob's row is the only failed one, so it is the only node showing the retry label.
        compose.onNodeWithText(text(R.string.home_retry)).performClick()
        compose.settle { shown(text(R.string.transcribe_language_title)) }
        compose.onNodeWithText(text(R.string.transcription_language_label)).performClick()
        compose.settle { shown(text(R.string.language_search_placeholder)) }
        // The language search field is the last text field, after the page's own search field.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("germ")
        compose.onNodeWithText(text(R.string.transcription_language_german)).performClick()
        compose.onAllNodesWithText(text(R.string.transcribe_language_confirm)).onLast().performClick()
        // No run measured yet: the confirmation says the first one takes longer.
        compose.settle { shown(text(R.string.transcribe_confirm_title_first_run)) }
        compose.onNodeWithText(text(R.string.transcribe_confirm_dont_ask)).performClick()
        compose.onAllNodesWithText(text(R.string.action_transcribe_send)).onLast().performClick()
        compose.settle { queued().containsKey(bob) }
        // German was picked, so the run's input carries "de".
        assertEquals("de", queued()[bob]!!.getString(TranscriptionWorker.KEY_LANGUAGE))
        // Ticking "don't ask" turns the confirmation preference off.
        assertFalse(AppPreferences(app).transcriptionConfirmBeforeRun)

        openRowMenu("Alice")
        compose.settle { shown("Transcribe again") }
        compose.onNodeWithText("Transcribe again").performSemanticsAction(SemanticsActions.OnClick)
        val estimate = app.getString(R.string.transcribe_again_estimate, text(R.string.transcribe_estimate_under_minute))
        compose.settle { shown(estimate) }
        compose.onAllNodesWithText(text(R.string.transcribe_again)).onLast().performClick()
        compose.settle { queued().containsKey(alice) }
        // A rerun over a DONE transcript is marked with KEY_RETRY in its input.
        assertTrue(queued()[alice]!!.getBoolean(TranscriptionWorker.KEY_RETRY, false))
        // The finished transcript is kept aside until the new run finishes.
        assertTrue(app.getSharedPreferences("cv_transcribe_again", 0).contains(alice))
    }

    /** The input of each queued transcription run, by recording. */
    private fun queued() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(TranscriptionScheduler.NOW_WORK).get().associate { info ->
        val input = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(info.id.toString())!!.input
        // Keys by recording name; a later run for the same name replaces the earlier one in the
        // map.
        input.getString(TranscriptionWorker.KEY_NAME) to input
    }
}
