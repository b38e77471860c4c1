/*
 * Runs the Recordings section of HomeScreen over two seeded files of one caller, with originals
 * not kept after a merge. Each test acts through the row menu, the player or the model. It then
 * settles on the model's recordings, tags or merge counts, or on a stored note, rather than on the
 * screen alone. names() reduces uiState to a set of display names, so its checks ignore row order.
 */
package com.cyremex.callvault.ui.screens

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.data.transcripts.FlagRepository
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.ui.navigation.HomeSection
import com.cyremex.callvault.ui.theme.CallVaultTheme
import com.cyremex.callvault.ui.viewmodels.HomeViewModel
import kotlinx.coroutines.runBlocking
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What Home's rows and player do to the library: merge and take apart, mark up, refresh. */
@RunWith(RobolectricTestRunner::class)
class HomeLibraryActionsTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var fx: LibraryFixture
    private lateinit var model: HomeViewModel
    private val first = "20250101_120000.000+0000_in_Alice.ogg"
    private val second = "20250101_120500.000+0000_in_Alice.ogg"

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        fx = LibraryFixture()
        fx.put(first, "part1.ogg")
        fx.put(second, "part2.ogg")
        // With originals not kept, a merge leaves only the merged name in the library, which the
        // first test's exact set check relies on.
        AppPreferences(app).isKeepOriginalsAfterMerge = false
        model = HomeViewModel(app)
        compose.setContent { CallVaultTheme { HomeScreen(HomeSection.Recordings, {}, {}, null, {}, null, {}, model) } }
        // Both seeded files must be listed before any test starts.
        compose.settle { model.uiState.value.recordings.size == 2 }
    }

    @After
    fun tearDown() {
        model.viewModelScope.cancel()
        fx.close()
        closeTranscriptDatabase()
    }

    private fun text(id: Int) = app.getString(id)

    private fun names() = model.uiState.value.recordings.map { it.displayName }.toSet()

    @Test
    fun twoRowsOfOneCallMergeFromTheRowMenuAndTakeApartAgain() {
        // Rows are newest first, so the last menu belongs to the earlier call.
        compose.onAllNodesWithContentDescription(text(R.string.home_row_menu)).onLast().performClick()
        compose.onNodeWithText(text(R.string.merge_menu_action)).performClick()
        compose.onNodeWithText(text(R.string.merge_confirm)).performClick()
        // The merged row carries the earlier part's name with its fraction field moved from .000
        // to .001, and it is the only name left.
        compose.settle { names() == setOf("20250101_120000.001+0000_in_Alice.ogg") }
        // mergedParts must hold a single entry, with a count of two parts.
        compose.settle { model.uiState.value.mergedParts.values.singleOrNull() == 2 }
        compose.onNodeWithText(text(R.string.general_close)).performClick()

        // After the merge only one row is left, so first and last are the same row.
        compose.onAllNodesWithContentDescription(text(R.string.home_row_menu)).onFirst().performClick()
        compose.onNodeWithText(text(R.string.merge_menu_take_apart)).performClick()
        compose.settle { compose.onAllNodesWithText(text(R.string.unmerge_title)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text(R.string.unmerge_confirm)).onLast().performClick()
        // Taking the merge apart restores exactly the two original names.
        compose.settle { names() == setOf(first, second) }
    }

    @Test
    fun thePlayerShowsTheFlagsAndTagsAndNotesTheCall() {
        // The flags are saved before the player opens.
        runBlocking { FlagRepository.save(app, first, listOf(5_000L, 69_000L)) }
        // Newest first: the 12:00 call is the last row.
        compose.onAllNodesWithText("Alice", substring = true).onLast().performClick()
        // The text 1:09 matches the second flag, 69_000, read as milliseconds: 69 s is one minute
        // nine seconds. The test waits for it before touching the player.
        compose.settle { compose.onAllNodesWithText("1:09").fetchSemanticsNodes().isNotEmpty() }

        // Through its click action: a touch can miss while the player is still opening.
        compose.onNodeWithText(text(R.string.playback_tags_add)).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The dialog's field joins the note's.
        compose.settle { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        // The dialog's field is the last of the two.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Follow up")
        compose.onAllNodesWithText(text(R.string.general_ok)).onLast().performClick()
        // Tags are keyed by file name in uiState.
        compose.settle { model.uiState.value.recordingTags[first] == setOf("Follow up") }

        // With the dialog gone, only the note field has a set-text action, so onNode finds a
        // single match. The same holds for the lone OK below.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("Call back on Monday")
        compose.onNodeWithText(text(R.string.general_ok)).performScrollTo().performClick()
        compose.settle {
            // The note is read straight from the database through a blocking call on each check.
            runBlocking { TranscriptDatabase.get(app).noteDao().note(first)?.text } == "Call back on Monday"
        }

        // The player's transcript link opens the reader over it.
        compose.onNodeWithText(text(R.string.playback_open_transcript)).performScrollTo().performClick()
        // No transcript was stored for this file, so the reader shows its empty text.
        compose.settle { compose.onAllNodesWithText(text(R.string.transcript_none)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun pullToRefreshPicksUpAFileAddedOutsideTheApp() {
        // The file is added after the model's first load, so only the refresh can list it.
        fx.put("20250102_090000.000+0000_in_Bob.ogg")
        model.pullToRefresh()
        // The settle also waits for isRefreshing to drop, so the test ends with the refresh
        // finished.
        compose.settle { "20250102_090000.000+0000_in_Bob.ogg" in names() && !model.uiState.value.isRefreshing }
    }
}
