/*
 * Builds Home fresh in each test through show, after that test has planted its state. That state
 * is a Drive folder served by a documents provider, an imported file, a picked audio source, a
 * media extractor with no data, or stored transcript and summary rows. show installs an activity
 * result registry that answers every launch at once with the given Uri, so flows that open the
 * document picker run without one. Results are read from the model, the transcript database, the
 * catalog, the library folder or the intent the share sheet starts. tearDown cancels the model's
 * scope, closes the fixture and the database, and resets Robolectric's data sources.
 */
package com.cyremex.callvault.ui.screens

import android.app.Application
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.data.transcripts.db.CallSummaryEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.stubs.FolderDocumentsProvider
import com.cyremex.callvault.transcription.TestAudio
import com.cyremex.callvault.transcription.installStandInModel
import com.cyremex.callvault.ui.navigation.HomeSection
import com.cyremex.callvault.ui.theme.CallVaultTheme
import com.cyremex.callvault.ui.viewmodels.HomeViewModel
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Home's library repairs: Drive references on refresh, imports, a failed clip, the shared text. */
@RunWith(RobolectricTestRunner::class)
class HomeLibraryRepairTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var fx: LibraryFixture
    /**
     * Set only by show, which every test calls; tearDown reads it.
     */
    private lateinit var model: HomeViewModel
    private val alice = "20250101_120000.000+0000_in_Alice.ogg"

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        fx = LibraryFixture()
        fx.put(alice)
        // closeTranscriptDatabase runs here as well as in tearDown, ahead of any test that writes
        // rows before calling show.
        closeTranscriptDatabase()
    }

    @After
    fun tearDown() {
        model.viewModelScope.cancel()
        fx.close()
        closeTranscriptDatabase()
        // Undoes the static descriptor transform and extractor track set in the clip test.
        DataSource.reset()
    }

    private fun text(id: Int) = app.getString(id)

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Home on [section]; the document picker answers with [pick]. */
    private fun show(section: HomeSection, pick: Uri? = null) {
        model = HomeViewModel(app)
        // Every launch, whatever its contract, is answered at once with pick. With no pick, the
        // result is null.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(code, pick)
            }
        }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) { CallVaultTheme { HomeScreen(section, {}, {}, null, {}, null, {}, model) } }
        }
        compose.settle { model.uiState.value.recordings.isNotEmpty() }
    }

    @Test
    fun pullToRefreshRepointsADriveReferenceIntoAnEarlierFolder() {
        val drive = Files.createTempDirectory("drive").toFile()
        val authority = "com.cyremex.callvault.test.drive"
        // The provider serves the temp directory under this authority, and its tree Uri becomes
        // the configured Drive folder.
        FolderDocumentsProvider.register(drive, authority)
        val tree = FolderDocumentsProvider.treeUri(authority)
        AppPreferences(app).driveFolderUri = tree
        // The Drive folder gets a copy of the same file, so the recording exists there under its
        // own name.
        File(fx.folder, alice).copyTo(File(drive, alice))
        // The stored reference points at a document under a different authority, so it does not
        // match the configured tree.
        val old = DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri("$authority.old", "old"), "old:$alice")
        runBlocking { RecordingCatalog.markDrive(app, alice, old, 1L, false, 1L) }
        show(HomeSection.Recordings)
        model.pullToRefresh()
        // After the refresh, the reference must be the tree's document with the root: prefix for
        // the same name.
        val current = DocumentsContract.buildDocumentUriUsingTree(tree, "root:$alice")
        compose.settle { model.uiState.value.recordings.single().driveUri == current && !model.uiState.value.isRefreshing }
        drive.deleteRecursively()
    }

    @Test
    fun anImportedRowShowsTheImportedName() {
        // An imported file's name carries _import_ before the title. The row must show the title,
        // and no node may contain _import.
        fx.put("20250102_090000.000+0000_import_Team_meeting.ogg")
        show(HomeSection.Recordings)
        compose.settle { shown("Team_meeting") }
        assertTrue(compose.onAllNodesWithText("_import", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aTranscriptOnlyImportAsksTheLanguageAndKeepsTheTranscriptWithoutTheAudio() {
        val prefs = AppPreferences(app)
        installStandInModel(app)
        // The language prompt is on and the confirm-before-run prompt is off, so the language
        // dialog is what the test waits for.
        prefs.transcriptionAskLanguage = true
        prefs.transcriptionConfirmBeforeRun = false
        val source = TestAudio.wav(File(app.cacheDir, "Team meeting.wav"), 16_000, 1, listOf(TestAudio.Part(500, 0), TestAudio.Part(1_200, 300), TestAudio.Part(500, 0)))
        // The picker answers with the wav file's Uri, so the import reads the file made above.
        show(HomeSection.Transcripts, Uri.fromFile(source))

        compose.onNodeWithText(text(R.string.transcripts_import_fab), useUnmergedTree = true).performClick()
        compose.onNodeWithText(text(R.string.import_choice_transcribe_only)).performClick()
        compose.settle { shown(text(R.string.transcribe_language_title)) }
        compose.onAllNodesWithText(text(R.string.transcribe_language_confirm)).onLast().performClick()
        val dao = TranscriptDatabase.get(app).transcriptDao()
        // Transcription gets up to 30 000 ms to bring its single transcript to DONE.
        compose.settle(30_000) { runBlocking { dao.allTranscripts() }.singleOrNull()?.state == TranscriptState.DONE }
        val name = runBlocking { dao.allTranscripts() }.single().displayName
        // The space in the source's name becomes an underscore: Team meeting.wav ends the stored
        // name as _import_transcribeonly_Team_meeting.wav.
        assertTrue(name, name.endsWith("_import_transcribeonly_Team_meeting.wav"))
        // The name must not enter the recordings catalog, and the library folder must still hold
        // only the seeded file, so the audio is not kept.
        compose.settle { runBlocking { RecordingCatalog.contains(app, name) } == false }
        assertEquals(listOf(alice), fx.folder.list()!!.toList())
    }

    @Test
    fun aClipWhoseCutFailsSaysSo() {
        // Every descriptor reads as an Opus track without a packet, so nothing can be copied.
        DataSource.setFileDescriptorTransform { _, _ -> "recording" }
        // An empty byte array gives the track no sample data to copy.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("recording"), MediaFormat.createAudioFormat("audio/opus", 48_000, 1), ByteArray(0))
        show(HomeSection.Recordings)
        compose.onAllNodesWithContentDescription(text(R.string.home_row_menu)).onFirst().performClick()
        compose.onNodeWithText(text(R.string.share_clip_menu)).performClick()
        // The share button is the enabled, clickable node whose text contains Share followed by a
        // space. The test waits for it to be enabled before clicking.
        val share = hasText("Share ", substring = true) and hasClickAction() and isEnabled()
        compose.settle { compose.onAllNodes(share).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(share).performClick()
        compose.settle { shown(text(R.string.share_clip_failed)) }
    }

    @Test
    fun theSharedTextHasOneSummaryHeading() {
        runBlocking {
            val db = TranscriptDatabase.get(app)
            // One finished transcript with a single segment, plus a stored summary, gives the
            // share sheet all three parts.
            db.transcriptDao().upsertTranscript(TranscriptEntry(alice, TranscriptState.DONE, updatedAt = 1L))
            db.transcriptDao().insertSegments(listOf(TranscriptSegmentEntry(displayName = alice, startMs = 0, endMs = 2_000, text = "Hello.", speaker = null)))
            db.summaryDao().upsert(CallSummaryEntry(alice, """{"intent":"Catch up","summary":"They talked."}""", "qwen", 2L, "Catch up"))
        }
        show(HomeSection.Recordings)
        compose.onAllNodesWithContentDescription(text(R.string.home_row_menu)).onFirst().performClick()
        compose.onNodeWithText(text(R.string.home_share)).performClick()
        compose.settle { shown(text(R.string.share_sheet_title_one)) }
        for (part in listOf(R.string.share_part_recording, R.string.share_part_transcript, R.string.share_part_summary)) {
            compose.onAllNodesWithText(text(part)).onLast().performClick()
        }
        compose.onAllNodesWithText(text(R.string.share_sheet_button)).onLast().performClick()
        compose.settle { shadowOf(app).peekNextStartedActivity() != null }
        // The started activity carries the send intent in its EXTRA_INTENT extra, as a chooser
        // does, and the shared text sits in that intent's EXTRA_TEXT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text must open with the heading, then Catch up, then They talked., each separated by
        // a blank line, as stored in the summary row.
        assertTrue(shared, shared.startsWith("Summary\n\nCatch up\n\nThey talked."))
        // Exactly one line reads Summary, so the heading is not repeated.
        assertEquals(shared, 1, shared.lines().count { it == "Summary" })
    }
}
