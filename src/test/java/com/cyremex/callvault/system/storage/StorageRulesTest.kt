/*
 * Tests the retention clean-up set through the settings UI, and the transcript sidecar file
 * written after a transcription. The Compose rows are driven by a SettingsViewModel, and pick
 * opens a setting, chooses an option and confirms the dialog. RetentionScheduler's unique work is
 * then checked for its next run time and released with the test driver. WorkManager runs on one
 * background thread here, so results are awaited with settle rather than read at once. The second
 * test turns the sidecar setting on, transcribes a generated WAV with a model file installed, and
 * waits for the sidecar beside the recording.
 */
package com.cyremex.callvault.system.storage

import android.app.Application
import android.provider.DocumentsContract
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.data.transcripts.FavouriteRepository
import com.cyremex.callvault.stubs.FolderDocumentsProvider
import com.cyremex.callvault.system.interop.TranscriptSidecar
import com.cyremex.callvault.transcription.TestAudio
import com.cyremex.callvault.transcription.TranscriptionScheduler
import com.cyremex.callvault.transcription.installStandInModel
import com.cyremex.callvault.ui.screens.RetentionPolicyRows
import com.cyremex.callvault.ui.screens.TranscriptSidecarRow
import com.cyremex.callvault.ui.screens.settle
import com.cyremex.callvault.ui.viewmodels.SettingsViewModel
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The clean-up that retention and the space limit schedule; the transcript file. */
@RunWith(AndroidJUnit4::class)
class StorageRulesTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val fx = LibraryFixture()
    private val settings = SettingsViewModel(app)

    @Before
    fun setUp() {
        // A real single-thread executor, not a synchronous one, so work runs in the background and
        // its effects must be polled for.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
    }

    @After
    fun tearDown() = fx.close()

    /**
     * Opens the setting row whose text is the string resource label, then chooses the option with
     * the given text.
     */
    private fun pick(label: Int, option: String) {
        // When a text matches several nodes, the first match is clicked for the label and the last
        // match for the option.
        compose.onAllNodesWithText(app.getString(label)).onFirst().performClick()
        compose.onAllNodesWithText(option).onLast().performClick()
        // The confirmation says when the clean-up runs, at the "Check at" time.
        compose.onNode(hasText(app.getString(R.string.retention_time_label), substring = true) and hasAnyAncestor(isDialog())).assertExists()
        // waitForIdle lets the confirmed choice reach the view model before the next pick or the
        // work lookup.
        compose.onNodeWithText(app.getString(R.string.label_confirm)).performClick()
        compose.waitForIdle()
    }

    /** Puts [name] in the folder and the catalogue, [days] old, with the catalogue's [mb] size. */
    private fun recording(name: String, days: Int, mb: Long): File = fx.put(name).also {
        val uri = DocumentsContract.buildDocumentUriUsingTree(fx.folderUri, "root:$name")
        // mb shl 20 turns megabytes into bytes, so 300 becomes 314,572,800. The timestamp is days
        // × 86,400,000 ms before now, so 40 days is 3,456,000,000 ms back.
        runBlocking { RecordingCatalog.recordLocal(app, name, uri, mb shl 20, System.currentTimeMillis() - days * 86_400_000L) }
    }

    @Test
    fun theCleanUpDeletesPastThePeriodThenTheOldestOverTheLimitAndKeepsAFavourite() {
        // This test creates its own drive directory and deletes it at the end.
        val drive = Files.createTempDirectory("drive").toFile()
        FolderDocumentsProvider.register(drive, DRIVE)
        AppPreferences(app).driveFolderUri = FolderDocumentsProvider.treeUri(DRIVE)
        // At 40 days, old.ogg is past the monthly period chosen below.
        val old = recording("old.ogg", 40, 100)
        // A copy on the drive side as well, which the clean-up must also remove.
        val oldOnDrive = File(drive, "old.ogg").apply { writeBytes(old.readBytes()) }
        runBlocking {
            val driveUri = DocumentsContract.buildDocumentUriUsingTree(FolderDocumentsProvider.treeUri(DRIVE), "root:old.ogg")
            // Marks old.ogg as also stored on the drive, so the clean-up has both copies to
            // delete.
            RecordingCatalog.markDrive(app, "old.ogg", driveUri, 1L, false, 0L)
            // favourite.ogg is marked before it is catalogued. It is the largest file, yet it is
            // expected to survive the cap.
            FavouriteRepository.add(app, "favourite.ogg")
        }
        recording("favourite.ogg", 10, 600)
        val evicted = recording("older.ogg", 9, 300)
        recording("newer.ogg", 2, 300)

        // Renders the retention rows from the view model's preferences. updateTrigger is read as
        // state, so the rows recompose after each change.
        compose.setContent { Column { RetentionPolicyRows(settings.preferences, settings.updateTrigger.collectAsState().value, settings) } }
        pick(R.string.retention_period_label, app.getString(R.string.retention_monthly))
        pick(R.string.storage_cap_label, "1 GB")
        // single() asserts that the two picks leave exactly one unique retention job.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(RetentionScheduler.WORK_NAME).get().single()
        // It is first due at the next 03:00, the "Check at" time the rows start with.
        val next = Instant.ofEpochMilli(work.nextScheduleTimeMillis).atZone(ZoneId.systemDefault())
        // The next run must be within 60 s of 03:00 on its own day and less than a day from now,
        // which pins it to the next 03:00.
        assertTrue(abs(Duration.between(next.with(LocalTime.of(3, 0)), next).seconds) < 60 && next.isBefore(ZonedDateTime.now().plusDays(1)))
        // Marking the initial delay as met lets the job run now instead of at 03:00.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)

        // 1.2 GB are left after the 30 days; the favourite is older, so "older.ogg" goes.
        compose.settle { runBlocking { RecordingCatalog.all(app) }.map { it.displayName } == listOf("newer.ogg", "favourite.ogg") }
        // All three removed files are checked, including old.ogg's drive copy.
        assertFalse(old.exists() || oldOnDrive.exists() || evicted.exists())
        assertTrue(File(fx.folder, "favourite.ogg").exists() && File(fx.folder, "newer.ogg").exists())
        drive.deleteRecursively()
    }

    @Test
    fun withTheTranscriptFileOnAFinishedTranscriptLeavesItsFileBesideTheRecording() = runBlocking {
        // Puts a model file in place and selects it, so the run below has a model to open.
        installStandInModel(app)
        compose.setContent { TranscriptSidecarRow(settings.preferences, settings.updateTrigger.collectAsState().value, settings) }
        // useUnmergedTree finds the label's own text node even where it is merged into the
        // clickable row.
        compose.onNodeWithText(app.getString(R.string.settings_transcript_sidecar_label), useUnmergedTree = true).performClick()
        compose.waitForIdle()

        val name = "20250101_120000.000_+15550100.wav"
        // A 2.5 s mono WAV at 16 kHz: 0.5 s of silence, 1.2 s of a 300 Hz tone, then 0.8 s of
        // silence.
        TestAudio.wav(File(fx.folder, name), 16_000, 1, listOf(TestAudio.Part(500, 0), TestAudio.Part(1200, 300), TestAudio.Part(800, 0)))
        RecordingCatalog.recordLocal(app, name, DocumentsContract.buildDocumentUriUsingTree(fx.folderUri, "root:$name"), 1L, 1L)
        // Starts the transcription directly; the sidecar file is written once it finishes.
        TranscriptionScheduler.runNow(app, name, language = null, retry = false, service = null)

        val file = File(fx.folder, TranscriptSidecar.sidecarNameFor(name))
        // Waits up to 20,000 ms for the file to exist with content.
        compose.settle(20_000) { file.length() > 0 }
        // The file must start with a "# " heading and contain "low", the word the transcription
        // tests expect for the 300 Hz tone. The full text is shown on failure.
        assertTrue(file.readText(), file.readText().startsWith("# ") && "low" in file.readText())
    }

    private companion object {
        const val DRIVE = "com.cyremex.callvault.test.drive"
    }
}
