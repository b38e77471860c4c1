/*
 * Checks that with the Drive storage target, a catalogued local recording ends up in the Drive
 * folder and is removed locally. A temporary directory is exposed through FolderDocumentsProvider
 * as the Drive tree, and preferences select that tree with immediate sync. StorageRouter.route
 * then queues a RecordingCopyWorker. The test releases that job's constraints and polls its state
 * while idling the main looper, then compares bytes and the catalogue row.
 */
package com.cyremex.callvault.system.storage

import android.os.Looper
import android.provider.DocumentsContract
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.data.SyncScheduleMode
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.stubs.FolderDocumentsProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriveCopyTest {
    private val fx = LibraryFixture()
    private val ctx = fx.context
    /**
     * A fresh temporary directory for each test instance; tearDown deletes it after closing the
     * fixture.
     */
    private val drive: File = Files.createTempDirectory("drive").toFile()

    @After
    fun tearDown() {
        fx.close()
        drive.deleteRecursively()
    }

    @Test
    fun withTheDriveTargetARecordingMovesToTheDriveFolder() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Registers the provider under this authority, so the tree URI built from it resolves to
        // files in drive.
        FolderDocumentsProvider.register(drive, "com.cyremex.callvault.test.drive")
        // All three preferences are written before route runs, since route is the step that acts
        // on the target.
        AppPreferences(ctx).apply {
            driveFolderUri = FolderDocumentsProvider.treeUri("com.cyremex.callvault.test.drive")
            storageTarget = StorageTarget.DRIVE
            syncScheduleMode = SyncScheduleMode.IMMEDIATE
        }
        val name = "20250101_120000.000+0000_in_Alice.ogg"
        val local = fx.put(name)
        val bytes = local.readBytes()
        // The document id is "root:" plus the file name, the same form the other tests use for the
        // fixture's folder tree.
        val localUri = DocumentsContract.buildDocumentUriUsingTree(fx.folderUri, "root:$name")
        // Catalogues the recording with its local URI and byte size. The final row check expects
        // the local URI cleared and this same size recorded as the drive size.
        RecordingCatalog.recordLocal(ctx, name, localUri, bytes.size.toLong(), 1L)

        StorageRouter.route(ctx, localUri, name, "audio/ogg")
        // single() asserts that route queued exactly one copy job, found by its worker-class tag.
        val work = WorkManager.getInstance(ctx).getWorkInfosByTag(RecordingCopyWorker::class.java.name).get().single()
        // The copy waits on constraints, and the test driver marks them met so it can run.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(work.id)

        // The worker's coroutine runs off the main thread; its result comes back through the main looper.
        var state = work.state
        // At most 100 polls of 50 ms. Once the state is finished, return@repeat skips the rest of
        // each remaining round.
        repeat(100) {
            if (state.isFinished) return@repeat
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            state = WorkManager.getInstance(ctx).getWorkInfoById(work.id).get()!!.state
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state)
        assertArrayEquals(bytes, File(drive, name).readBytes())
        // Once the copy is in place, the local file must be gone.
        assertFalse(local.exists())
        val row = RecordingCatalog.all(ctx).single()
        assertNull(row.localUri)
        assertEquals(bytes.size.toLong(), row.driveSizeBytes)
    }
}
