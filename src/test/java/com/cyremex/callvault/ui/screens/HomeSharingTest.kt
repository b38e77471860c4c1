/*
 * Checks sharing a call from the Home screen and the Transcripts section under Robolectric. The
 * fixture holds two incoming recordings, each with a DONE transcript, and only alice's has a text
 * segment. setUp installs a synchronous WorkManager, fills the folder, drops any open transcript
 * database and seeds a new one through its DAO, then builds a HomeViewModel. Each test composes
 * its own section through show. Shared results are read from activities started through
 * Robolectric's application shadow: a chooser that wraps an ACTION_SEND. tearDown cancels the
 * model's scope, closes the folder and drops the database singleton again.
 */
package com.cyremex.callvault.ui.screens

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.R
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.ui.navigation.HomeSection
import com.cyremex.callvault.ui.theme.CallVaultTheme
import com.cyremex.callvault.ui.viewmodels.HomeViewModel
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sharing a call out, and the Transcripts section: reading one, selecting and deleting several. */
@RunWith(RobolectricTestRunner::class)
class HomeSharingTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var fx: LibraryFixture
    private lateinit var model: HomeViewModel
    private val alice = "20250101_120000.000+0000_in_Alice.ogg"
    /**
     * Two hours after alice, so bob is the newest and therefore the first row.
     */
    private val bob = "20250101_140000.000+0000_in_Bob.ogg"

    @Before
    fun setUp() {
        // Work enqueued by the screen, such as the clip screen's waveform, runs on the enqueuing
        // thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        fx = LibraryFixture()
        fx.put(alice)
        fx.put(bob, "part2.ogg")
        // A late job of an earlier test (AppLockTest's MainActivity) can bind the database to that test's app after this app's start.
        closeTranscriptDatabase()
        // Seeds before the model is built, so its first load already finds both transcripts.
        runBlocking {
            val dao = TranscriptDatabase.get(app).transcriptDao()
            // Both are DONE with the same updatedAt, so their list order is decided elsewhere.
            for (name in listOf(alice, bob)) dao.upsertTranscript(TranscriptEntry(name, TranscriptState.DONE, updatedAt = 1L))
            // Only alice gets a line, from 0 to 2_000 ms; bob's transcript has no text.
            dao.insertSegments(listOf(TranscriptSegmentEntry(displayName = alice, startMs = 0, endMs = 2_000, text = "Hello, it's Alice.", speaker = null)))
        }
        model = HomeViewModel(app)
    }

    @After
    fun tearDown() {
        model.viewModelScope.cancel()
        fx.close()
        closeTranscriptDatabase()
    }

    private fun text(id: Int) = app.getString(id)

    /**
     * A compose test rule accepts setContent only once per test, so each test calls this exactly
     * once, with the section it needs.
     */
    private fun show(section: HomeSection) {
        compose.setContent { CallVaultTheme { HomeScreen(section, {}, {}, null, {}, null, {}, model) } }
        // Waits for both files before any finder runs against the rows.
        compose.settle { model.uiState.value.recordings.size == 2 }
    }

    @Test
    fun aRowIsSharedAsItsRecordingFile() {
        show(HomeSection.Recordings)
        // onFirst is bob's row, the newest, which is why the assertion below looks up bob's uri.
        compose.onAllNodesWithContentDescription(text(R.string.home_row_menu)).onFirst().performClick()
        compose.onNodeWithText(text(R.string.home_share)).performClick()
        compose.settle { compose.onAllNodesWithText(text(R.string.share_sheet_title_one)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text(R.string.share_sheet_button)).onLast().performClick()
        // peek leaves the intent in place; nextStartedActivity then takes it.
        compose.settle { shadowOf(app).peekNextStartedActivity() != null }

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared stream must be the row's own recording uri, not a copy.
        assertEquals(model.uiState.value.recordings.first { it.displayName == bob }.uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun theClipScreenOpensFromTheRowMenuAndGoesBack() {
        show(HomeSection.Recordings)
        compose.onAllNodesWithContentDescription(text(R.string.home_row_menu)).onFirst().performClick()
        compose.onNodeWithText(text(R.string.share_clip_menu)).performClick()
        compose.settle { compose.onAllNodesWithText(text(R.string.share_clip_title)).fetchSemanticsNodes().isNotEmpty() }
        // Robolectric's MediaExtractor reads no format, so the screen says it cannot cut this file.
        compose.settle { compose.onAllNodesWithText(text(R.string.share_clip_cannot)).fetchSemanticsNodes().isNotEmpty() }
        // The back icon's description sits in the unmerged tree, so the finder must search it.
        compose.onNodeWithContentDescription(text(R.string.general_back), useUnmergedTree = true).performClick()
        // Leaving the clip screen must restore the Recordings section.
        compose.onNodeWithText(text(R.string.home_recordings_title)).assertExists()
    }

    @Test
    fun aTranscriptOpensAndTwoSelectedOnesAreDeleted() {
        show(HomeSection.Transcripts)
        compose.settle { compose.onAllNodesWithText("Alice", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Alice", substring = true).performClick()
        // The reader shows the seeded segment's text, which proves the transcript opened.
        compose.settle { compose.onAllNodesWithText("Hello, it's Alice.", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(R.string.general_back), useUnmergedTree = true).performClick()
        // The list comes back once its rows are read again.
        compose.settle { compose.onAllNodesWithText("Alice", substring = true).fetchSemanticsNodes().size == 1 }
        // A long press starts selection with alice, and the tap on bob adds the second row.
        compose.onNodeWithText("Alice", substring = true).performTouchInput { longClick() }
        compose.onNodeWithText("Bob", substring = true).performClick()
        compose.onNodeWithContentDescription(text(R.string.library_delete_selected)).performClick()
        compose.onNodeWithText(text(R.string.library_bulk_delete_confirm)).performClick()
        // Deleting the two selected rows must leave the DAO with no transcripts at all.
        compose.settle { runBlocking { TranscriptDatabase.get(app).transcriptDao().allTranscripts() }.isEmpty() }
    }
}
