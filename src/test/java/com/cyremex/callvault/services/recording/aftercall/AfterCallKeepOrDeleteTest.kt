/*
 * Checks the keep-or-delete question for a held recording, using a temporary recording folder and
 * the test WorkManager. Each test creates a catalogued 4096-byte document, then holds it with
 * AfterCallDecision.tryHold. Buttons are pressed by sending their pending intents, and the test
 * waits for the labels to change. Delete must queue delayed unique work that Undo cancels, and
 * Keep must release the hold and leave the file. Unanswered questions are settled by their unique
 * check work. Held entries must outlive a restart: they are asked again, or kept once asking is
 * off.
 */
package com.cyremex.callvault.services.recording.aftercall

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.services.recording.RecordingRig
import com.cyremex.callvault.stubs.FolderDocumentsProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/**
 * A recording held for the keep-or-delete question is asked about by notification;
 * Delete waits out its Undo window, Undo asks again, Keep releases it; a question nobody answers
 * is settled by the unanswered setting when its 24-hour check runs. A question still open when the
 * process ends is asked again at the app's next start, or the recording kept when asking is off.
 */
@RunWith(RobolectricTestRunner::class)
class AfterCallKeepOrDeleteTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val folder: File = Files.createTempDirectory("cv-aftercall").toFile()
    private val work get() = WorkManager.getInstance(app)

    @Before
    fun askAfterCalls() {
        // Runs before every test: test WorkManager, notification permission, the folder registered
        // as the recording folder, and asking after calls.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        FolderDocumentsProvider.register(folder)
        AppPreferences(app).apply {
            recordingFolderUri = FolderDocumentsProvider.treeUri()
            afterCallMode = AppPreferences.AfterCallMode.ASK
        }
    }

    @Test
    fun deleteUndoThenKeep() {
        val name = "20250101_120000.000+0000_out_+15551234.ogg"
        val uri = recording(name)
        // tryHold returns true once the recording is held, which the question needs.
        assertTrue(AfterCallDecision.tryHold(app, name, uri, "audio/ogg", isVoip = false))
        AfterCallDecision.ask(app, name)
        assertEquals(listOf("Keep", "Delete"), buttons())

        // Delete does not remove the file at once. It queues the unique work
        // after_call_delete_<name> and puts Undo in place of both buttons.
        press("Delete")
        assertTrue(RecordingRig.waitFor { buttons() == listOf("Undo") })
        // ENQUEUED means the delete is waiting out its Undo window.
        assertEquals(WorkInfo.State.ENQUEUED, state("after_call_delete_$name"))

        press("Undo")
        assertTrue(RecordingRig.waitFor { buttons() == listOf("Keep", "Delete") })
        // Undo cancels that work and brings back the original question.
        assertEquals(WorkInfo.State.CANCELLED, state("after_call_delete_$name"))

        press("Keep")
        // Keep releases the hold, so peek finds no entry, and the file stays.
        assertTrue(RecordingRig.waitFor { AfterCallDecisions.peek(app, name) == null })
        assertTrue(File(folder, name).exists())
    }

    @Test
    fun unansweredQuestionDeletesAfterItsTimeout() {
        // The unanswered setting must be stored before tryHold, which queues the 24-hour check as
        // unique work.
        AppPreferences(app).afterCallUnanswered = AppPreferences.AfterCallUnanswered.DELETE_AFTER_24H
        val name = "20250101_130000.000+0000_in_+15550000.ogg"
        val uri = recording(name)
        assertTrue(AfterCallDecision.tryHold(app, name, uri, "audio/ogg", isVoip = false))
        val check = work.getWorkInfosForUniqueWork("after_call_unanswered_$name").get().single()

        // Marks the initial delay as met, so the 24-hour check runs at once.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(check.id)

        // The check deletes the file, drops the pending entry and removes it from the catalogue.
        assertTrue(RecordingRig.waitFor { !File(folder, name).exists() })
        assertFalse(name in AfterCallDecisions.pendingNames(app))
        assertEquals(false, runBlocking { RecordingCatalog.contains(app, name) })
    }

    @Test
    fun heldRecordingIsAskedAgainAtTheNextStart() {
        val name = "20250101_140000.000+0000_in_+15552222.ogg"
        assertTrue(AfterCallDecision.tryHold(app, name, recording(name), "audio/ogg", isVoip = false))
        // A second onCreate stands for the next process start, which must post the question again
        // for the held recording.
        app.onCreate() // a new process
        assertEquals(listOf("Keep", "Delete"), buttons())

        // With asking off, the next start keeps every held recording and clears all entries.
        AppPreferences(app).afterCallMode = AppPreferences.AfterCallMode.KEEP
        app.onCreate()
        assertTrue(AfterCallDecisions.all(app).isEmpty())
        assertTrue(File(folder, name).exists())
    }

    /**
     * Creates a 4096-byte document in the recording folder and catalogues it with its size and the
     * current time, as a finished recording would be.
     */
    private fun recording(name: String): Uri {
        val tree = FolderDocumentsProvider.treeUri()
        // The parent is the tree's root document, where the new file is created.
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val uri = DocumentsContract.createDocument(app.contentResolver, parent, "audio/ogg", name)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(ByteArray(4096) { 1 }) }
        runBlocking { RecordingCatalog.recordLocal(app, name, uri, 4096L, System.currentTimeMillis()) }
        return uri
    }

    private fun state(uniqueName: String): WorkInfo.State? =
        work.getWorkInfosForUniqueWork(uniqueName).get().lastOrNull()?.state

    private fun question(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications
            .firstOrNull { it.channelId == AfterCallNotifier.CHANNEL_ID }

    private fun buttons(): List<String> = question()?.actions?.map { it.title.toString() }.orEmpty()

    /** Taps a button: its broadcast reaches AfterCallDecisionReceiver as from the shade. */
    private fun press(title: String) {
        val before = buttons()
        question()!!.actions.first { it.title.toString() == title }.actionIntent.send()
        // Waits up to two seconds for the buttons to differ from before. The result is ignored, so
        // each test asserts for itself.
        RecordingRig.waitFor(2) { buttons() != before }
    }
}
