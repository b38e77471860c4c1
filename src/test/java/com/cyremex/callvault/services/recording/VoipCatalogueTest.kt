/*
 * Runs one app call with asking after calls, writing a details file, storing to both places and
 * immediate sync all on, with a second document folder standing as the Drive folder. When the call
 * ends, the recording must be catalogued, have its details file beside it and one waveform job,
 * and sit held with no copy work queued. Sending Keep must queue two copy jobs, tagged with
 * RecordingCopyWorker's class name. The test marks their constraints met and waits until the Drive
 * folder holds a recording of the same length and the details file.
 */
package com.cyremex.callvault.services.recording

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.data.SyncScheduleMode
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.services.recording.aftercall.AfterCallDecisions
import com.cyremex.callvault.services.recording.aftercall.AfterCallNotifier
import com.cyremex.callvault.stubs.FolderDocumentsProvider
import com.cyremex.callvault.system.interop.MetadataSidecar
import com.cyremex.callvault.system.storage.RecordingCopyWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/**
 * An app call that ends when the audio mode falls back to normal is catalogued
 * with its details file and waveform, and held for the keep-or-delete question; Keep hands it on
 * through the keep worker, which copies the recording and its details file to the Drive folder.
 */
@RunWith(RobolectricTestRunner::class)
class VoipCatalogueTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun endedAppCallIsCataloguedHeldAndCopiedToDriveOnKeep() = RecordingRig(app).use { rig ->
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val drive = Files.createTempDirectory("cv-drive").toFile()
        // A second provider authority, so the recording folder and the Drive folder stay apart.
        FolderDocumentsProvider.register(drive, DRIVE)
        AppPreferences(app).apply {
            isVoipRecordingEnabled = true
            afterCallMode = AppPreferences.AfterCallMode.ASK
            isWriteMetadataFileEnabled = true
            storageTarget = StorageTarget.BOTH
            driveFolderUri = FolderDocumentsProvider.treeUri(DRIVE)
            syncScheduleMode = SyncScheduleMode.IMMEDIATE
        }
        // appCall moves the clock on five seconds per poll, up to twenty seconds, until the
        // question notification is posted.
        assertTrue("asked", rig.appCall { question() != null })
        // single() asserts that exactly one recording is waiting for a decision.
        val name = AfterCallDecisions.pendingNames(app).single()
        assertEquals(true, runBlocking { RecordingCatalog.contains(app, name) })
        assertTrue(File(rig.folder, MetadataSidecar.sidecarNameFor(name)).exists())
        val work = WorkManager.getInstance(app)
        // The waveform job is queued as unique work, so exactly one entry is expected under that
        // name.
        assertEquals(1, work.getWorkInfosForUniqueWork("waveform_draws").get().size)
        assertEquals("held: nothing routed yet", 0, copies().size)

        // Sends the Keep button's pending intent, as tapping it would.
        question()!!.actions.first { it.title.toString() == "Keep" }.actionIntent.send()
        assertTrue("keep routed both files", RecordingRig.waitFor { copies().size == 2 })
        // Under the test driver, constrained work waits until its constraints are marked met, so
        // each copy job is released here.
        copies().forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        // The two copies run on their own.
        assertTrue(RecordingRig.waitFor {
            // Equal length stands for a complete copy, and the details file must have travelled
            // with the recording.
            File(drive, name).length() == File(rig.folder, name).length() && File(drive, MetadataSidecar.sidecarNameFor(name)).exists()
        })
    }

    /**
     * WorkManager tags each request with its worker's class name, so this finds every copy job.
     */
    private fun copies() = WorkManager.getInstance(app).getWorkInfosByTag(RecordingCopyWorker::class.java.name).get()

    /**
     * The question is found by its channel, apart from any other notification posted.
     */
    private fun question() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications
        .firstOrNull { it.channelId == AfterCallNotifier.CHANNEL_ID }

    private companion object {
        const val DRIVE = "com.cyremex.callvault.test.drive"
    }
}
